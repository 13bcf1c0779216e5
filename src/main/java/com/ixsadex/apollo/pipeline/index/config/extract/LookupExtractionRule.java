package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Finds the entities of lists in the source fields: entityTypeMap maps an entity type to the
 * resources (blob ids) holding its entities, one a line; additionalEntityMap maps an entity type to
 * entities given inline. The entities found are added to the target field.
 */
public class LookupExtractionRule extends ExtractionRule {

  @Annotations.SchemaProperty(title = "Entity Lists",
                              description = "Entity type to the resources (blob ids) listing its entities, one a line")
  private final Map<String, List<String>> entityTypeMap;

  @Annotations.SchemaProperty(title = "Additional Entities",
                              description = "Entity type to entities given here")
  private final Map<String, List<String>> additionalEntityMap;

  @Annotations.SchemaProperty(title = "Case Sensitive", defaultValue = "false")
  private final boolean caseSensitive;

  @JsonCreator
  public LookupExtractionRule(@JsonProperty("source") List<String> source,
                              @JsonProperty("target") String target,
                              @JsonProperty("entityTypeMap") Map<String, List<String>> entityTypeMap,
                              @JsonProperty("additionalEntityMap") Map<String, List<String>> additionalEntityMap,
                              @JsonProperty("caseSensitive") Boolean caseSensitive) {
    // Source and target rules, including the empty-source default, come from ExtractionRule.
    super(source, target);
    // A missing map becomes empty, so the rule may have no lists and no inline entities, and then
    // finds nothing.
    this.entityTypeMap = entityTypeMap != null ? entityTypeMap : Collections.<String, List<String>>emptyMap();
    this.additionalEntityMap = additionalEntityMap != null ? additionalEntityMap : Collections.<String, List<String>>emptyMap();
    // Absent or null means false, matching the schema default. The Boolean parameter tells a
    // missing value apart from false.
    this.caseSensitive = caseSensitive != null && caseSensitive;
  }

  @JsonProperty("entityTypeMap")
  public Map<String, List<String>> getEntityTypeMap() {
    return entityTypeMap;
  }

  @JsonProperty("additionalEntityMap")
  public Map<String, List<String>> getAdditionalEntityMap() {
    return additionalEntityMap;
  }

  @JsonProperty("caseSensitive")
  public boolean getCaseSensitive() {
    return caseSensitive;
  }
}
