/*
 * Config of the regex extraction stage: Jackson builds it through the creator from an id and a
 * list of RegexExtractionRule, and a null or missing list becomes an empty immutable one.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("regex-extractor")
@Annotations.Schema(type = "regex-extractor", title = "Regex Field Extraction",
                    description = "Extracts the matches of regular expressions from fields into other fields")
public class RegexExtractionConfig extends ExtractionStageConfig<RegexExtractionRule> {

  @Annotations.SchemaProperty(title = "Regex Rules", required = true)
  private final List<RegexExtractionRule> rules;

  @JsonCreator
  public RegexExtractionConfig(@JsonProperty("id") String id,
                               @JsonProperty("rules") List<RegexExtractionRule> rules) {
    super(id);
    this.rules = rules != null ? rules : Collections.<RegexExtractionRule>emptyList();
  }

  @Override
  @JsonProperty("rules")
  public List<RegexExtractionRule> getRules() {
    // Returns the same list instance the constructor stored, so a config with no rules yields an
    // empty list rather than null.
    return rules;
  }
}
