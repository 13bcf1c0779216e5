package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.Map;

import org.stringtemplate.v4.ST;

/**
 * Index stage that turns one document into at most one: subclasses return the document to pass
 * on, or null to drop it.
 */
public abstract class SimpleIndexStage<SC extends StageConfig> extends IndexStage<SC> {

  public static final String CONTEXT_TEMPLATE_KEY = "ctx";
  public static final String DOCUMENT_TEMPLATE_KEY = "doc";

  public abstract PipelineDocument process(PipelineContext context,
                                           SC stageConfig,
                                           PipelineDocument document,
                                           StageCallback<PipelineDocument> callback) throws Exception;

  @Override
  public void process(PipelineDocument document,
                      PipelineContext context,
                      SC stageConfig,
                      PipelineCollector<PipelineDocument> collector,
                      StageCallback<PipelineDocument> callback) throws Exception {
    // Null from the subclass means the document is dropped, and nothing reaches the next stage.
    PipelineDocument out = process(context, stageConfig, document, callback);
    if (out != null) {
      collector.write(out);
    }
  }

  /**
   * Renders a StringTemplate (delimiters &lt; &gt;). Attributes are the context properties, then the
   * document's fields (a field with several values is a multi-valued attribute), "ctx" and "doc";
   * dots in names become underscores, so field "a.b" is &lt;a_b&gt;. Text without '&lt;' is
   * returned as it is.
   */
  protected String renderTemplate(String stringTemplate, PipelineDocument document, PipelineContext context) {
    // Null comes back as null. Text without '<' skips building a template.
    if (stringTemplate == null || stringTemplate.indexOf('<') < 0) {
      return stringTemplate;
    }
    ST template = new ST(stringTemplate);
    for (Map.Entry<String, Object> entry : context.getProperties().entrySet()) {
      // ST rejects attribute names containing '.', hence escapeKey. Adding one name twice makes a
      // multi-valued attribute.
      template.add(escapeKey(entry.getKey()), entry.getValue());
    }
    for (PipelineField field : document.getFlattenedFields()) {
      // A field named like a context property, or like "ctx" or "doc", is merged with it into one
      // multi-valued attribute rather than replacing it.
      template.add(escapeKey(field.getName()), field.getValue());
    }
    template.add(CONTEXT_TEMPLATE_KEY, context);
    template.add(DOCUMENT_TEMPLATE_KEY, document);
    return template.render();
  }
}
