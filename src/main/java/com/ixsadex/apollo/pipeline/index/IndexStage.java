package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractStage;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Collections;
import java.util.Map;

/**
 * Base class of index stages: a stage reads one document and writes any number of documents to the
 * collector, which feeds the next stage.
 */
public abstract class IndexStage<SC extends StageConfig> extends AbstractStage<PipelineDocument, IndexPipelineExchange, SC> {

  protected IndexStage() {
    // Fixes the exchange type for every index stage.
    super(IndexPipelineExchange.class);
  }

  @Override
  public String getPipelineType() {
    // Ties every index stage to IndexCamelPipeline's type.
    return IndexCamelPipeline.INDEX_PIPELINE_TYPE;
  }

  /**
   * Conditional scripts see the document as "doc".
   */
  @Override
  protected Map<String, Object> getConditionalScriptContext(PipelineDocument message, PipelineContext pipelineContext) {
    // The map holds only "doc" and cannot be modified. Context properties are not visible to
    // conditional scripts.
    return Collections.<String, Object>singletonMap("doc", message);
  }
}
