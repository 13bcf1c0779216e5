/*
 * Serves as the base for parsing stages. It takes the first value of the configured source field,
 * turning text into UTF-8 bytes or using a byte array as is. It then hands a stream of those
 * bytes, with the document's id, metadata and the document itself, to the subclass's parse, which
 * writes child documents to the collector. It also supplies the helper that copies parent fields
 * into each child.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.parse.ParsingConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public abstract class AbstractParsingStage<SC extends StageConfig & ParsingConfig> extends IndexStage<SC> implements ParsingStage<SC> {

  public void process(PipelineDocument document, PipelineContext context, SC stageConfig,
                      PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {

    Object sourceObject = document.getFirstFieldValue(stageConfig.getSourceField());
    // A document without a source value produces no call to parse; a value that is neither text
    // nor bytes throws instead.
    if (sourceObject != null) {

      byte[] sourceBytes;
      if (sourceObject instanceof CharSequence) {
        sourceBytes = sourceObject.toString().getBytes(StandardCharsets.UTF_8);
      } else if (sourceObject instanceof byte[]) {
        sourceBytes = (byte[])sourceObject;
      } else {
        throw new RuntimeException("The source field should contain a String or byte[], but found " + sourceObject.getClass().getSimpleName());
      }

      ByteArrayInputStream bais = new ByteArrayInputStream(sourceBytes);
      // The id may be null, hence fromNullable; the document itself is always passed as present.
      parse(bais, Optional.fromNullable(document.getId()), document.getMetadata(), Optional.of(document), context, stageConfig, collector, callback);
    }
  }

  /**
   * Inherit metadata values from a parent doc into a child parsed doc.
   */
  protected void addInheritedFields(ParsingConfig parsingConfig,
                                    PipelineDocument originalDocument,
                                    PipelineDocument newDocument) {

    // With inheritFields set, every field is copied; otherwise only the reserved fields.
    Set<String> fieldNames = parsingConfig.isInheritFields() ? originalDocument.getAllFieldNames()
            : originalDocument.getReservedFieldNames();

    String sourceField = parsingConfig.getSourceField();
    for (String fieldName : fieldNames) {
      // The source field and "id" are skipped, ignoring case, so the raw payload is not duplicated
      // into every child; the parent's id goes into parentId_s instead.
      if (!fieldName.equalsIgnoreCase(sourceField) && !fieldName.equalsIgnoreCase("id")) {
        for (PipelineField field : originalDocument.getFields(fieldName)) {
          newDocument.addField(field);
        }
      }
    }

    String parentId = originalDocument.getId();
    if (parentId != null)
      newDocument.setField("parentId_s", parentId);
  }

}
