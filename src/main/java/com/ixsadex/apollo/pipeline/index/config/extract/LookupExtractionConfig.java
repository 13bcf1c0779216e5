/*
 * Config of the lookup extraction stage, built by Jackson through the creator; a missing or null
 * rules list becomes an empty immutable list, so getRules never returns null.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("lookup-extractor")
@Annotations.Schema(type = "lookup-extractor", title = "Lookup Entity Extraction",
                    description = "Extracts the entities of lists from fields into other fields")
public class LookupExtractionConfig extends ExtractionStageConfig<LookupExtractionRule> {

  /**
   * Marked required in the schema, yet the constructor still accepts its absence by putting an
   * empty list in its place.
   */
  @Annotations.SchemaProperty(title = "Lookup Rules", required = true)
  private final List<LookupExtractionRule> rules;

  @JsonCreator
  public LookupExtractionConfig(@JsonProperty("id") String id,
                                @JsonProperty("rules") List<LookupExtractionRule> rules) {
    super(id);
    this.rules = rules != null ? rules : Collections.<LookupExtractionRule>emptyList();
  }

  @Override
  @JsonProperty("rules")
  public List<LookupExtractionRule> getRules() {
    return rules;
  }
}
