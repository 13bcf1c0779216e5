/*
 * Config of the OpenNLP named entity stage, built by Jackson from JSON as an id and a list of
 * rules. Each rule names source fields and a target field, inherited from ExtractionRule, plus a
 * sentence model, a tokenizer model and a map from entity type to name finder model. A missing
 * rules list or entity map becomes an empty immutable collection, so those getters never return
 * null. The two model locations get no default and stay null when absent.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("opennlp-extractor")
@Annotations.Schema(type = "opennlp-extractor", title = "OpenNLP NER Extraction",
                    description = "Extracts named entities from fields into other fields with OpenNLP models")
public class OpenNlpExtractorConfig extends ExtractionStageConfig<OpenNlpExtractorConfig.OpenNlpExtractorRule> {

  @Annotations.SchemaProperty(title = "Extraction Rules", required = true)
  private final List<OpenNlpExtractorRule> rules;

  @JsonCreator
  public OpenNlpExtractorConfig(@JsonProperty("id") String id,
                                @JsonProperty("rules") List<OpenNlpExtractorRule> rules) {
    super(id);
    this.rules = rules != null ? rules : Collections.<OpenNlpExtractorRule>emptyList();
  }

  /**
   * The JsonProperty on the getter writes the list back under the same rules key the creator
   * reads, so a config serialises and reads back to the same shape.
   */
  @Override
  @JsonProperty("rules")
  public List<OpenNlpExtractorRule> getRules() {
    return rules;
  }

  /**
   * Splits the text into sentences and tokens with the sentence and tokenizer models, then finds
   * the entities of each type with that type's name finder model. Models are resources (blob ids).
   */
  public static class OpenNlpExtractorRule extends ExtractionRule {

    @Annotations.SchemaProperty(title = "Sentence Model", required = true)
    private final String sentenceModelLocation;

    @Annotations.SchemaProperty(title = "Tokenizer Model", required = true)
    private final String tokenizerModelLocation;

    /**
     * One model per entity type; since Map keys are unique, an entity type can name only one
     * model.
     */
    @Annotations.SchemaProperty(title = "Entity Models", required = true,
                                description = "Entity type to the name finder model finding it")
    private final Map<String, String> entityTypeMap;

    @JsonCreator
    public OpenNlpExtractorRule(@JsonProperty("source") List<String> source,
                                @JsonProperty("target") String target,
                                @JsonProperty("sentenceModelLocation") String sentenceModelLocation,
                                @JsonProperty("tokenizerModelLocation") String tokenizerModelLocation,
                                @JsonProperty("entityTypeMap") Map<String, String> entityTypeMap) {
      super(source, target);
      // Stored as given, so an absent location is null here, while the entity map below gets an
      // empty default.
      this.sentenceModelLocation = sentenceModelLocation;
      this.tokenizerModelLocation = tokenizerModelLocation;
      this.entityTypeMap = entityTypeMap != null ? entityTypeMap : Collections.<String, String>emptyMap();
    }

    @JsonProperty("sentenceModelLocation")
    public String getSentenceModelLocation() {
      return sentenceModelLocation;
    }

    @JsonProperty("tokenizerModelLocation")
    public String getTokenizerModelLocation() {
      return tokenizerModelLocation;
    }

    @JsonProperty("entityTypeMap")
    public Map<String, String> getEntityTypeMap() {
      return entityTypeMap;
    }
  }
}
