/*
 * Describes a language detection stage as a JSON-bound configuration. Jackson builds it through
 * the annotated constructor from the keys id, source, outputType, outputKey and documentPostfix,
 * and the getters write the same keys back out. The schema annotations describe each field for a
 * form or validator, while the object itself only holds the values. The constructor applies none
 * of the schema defaults, so every omitted key other than source stays null.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Configuration for the language detection stage.
 *
 */
@Annotations.Schema(type = "lang-detect",
        title = "Language Detection",
        description = "Detect the language of the input source fields using https://github.com/optimaize/language-detector.  " +
          "If the output is stored to the document, there will be a new field " + "created for each source field with the language")
@JsonTypeName("lang-detect")
public class LanguageDetectionStageConfig extends StageConfig {
  /**
   * These two constants are the only values the outputType schema allows, but the constructor
   * assigns outputType without comparing it to them.
   */
  public static final String CONTEXT_OUTPUT_TYPE = "context";
  public static final String DOCUMENT_OUTPUT_TYPE = "document";

  @Annotations.SchemaProperty(title = "Source",
          description = "The fields/context keys to detect on.  May be a String Template. See https://theantlrguy.atlassian.net/wiki/display/ST4/StringTemplate+4+Documentation",
          required = true)
  @Annotations.ArrayProperty(minItems = 1)
  public final List<String> source;

  @Annotations.SchemaProperty(title = "Output Key",
          description = "The name of the key to insert into the context if the output type is 'context'.  The value is a map of source name to language.  " +
                  "May be a String Template. See https://theantlrguy.atlassian.net/wiki/display/ST4/StringTemplate+4+Documentation",
          defaultValue = "languages")
  protected final String outputKey;

  @Annotations.SchemaProperty(title = "Document Postfix",
          description = "The postfix to add to the source name when storing the results on the document (via the output type)",
          defaultValue = "_lang")
  protected final String documentPostfix;

  @Annotations.SchemaProperty(title = "Output Type",
          description = "Should we set the flag on the document or in the Pipeline Context?")
  @Annotations.StringProperty(allowedValues = {DOCUMENT_OUTPUT_TYPE, CONTEXT_OUTPUT_TYPE})
  private final String outputType;

  public LanguageDetectionStageConfig(
          @JsonProperty("id") String id,
          @JsonProperty("source") List<String> source,
          @JsonProperty("outputType") String outputType,
          @JsonProperty("outputKey") String outputKey,
          @JsonProperty("documentPostfix") String documentPostfix
  ) {
    super(id);
    this.outputType = outputType;
    // Stored as given, even when null; the 'languages' and '_lang' defaults named in the schema
    // are not filled in here.
    this.outputKey = outputKey;
    this.documentPostfix = documentPostfix;
    // A missing source becomes an empty list rather than null. A given list is wrapped in a
    // read-only view, so callers of getSource cannot modify it, but later changes to the caller's
    // original list still show through.
    if (source != null) {
      this.source = Collections.unmodifiableList(source);
    } else {
      this.source = Collections.emptyList();
    }
  }

  @JsonProperty("documentPostfix")
  public String getDocumentPostfix() {
    return documentPostfix;
  }

  @JsonProperty("outputType")
  public String getOutputType() {
    return outputType;
  }

  @JsonProperty("source")
  public List<String> getSource() {
    return source;
  }

  @JsonProperty("outputKey")
  public String getOutputKey() {
    return outputKey;
  }
}
