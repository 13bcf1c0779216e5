/*
 * Holds the boost stage's settings in three levels, which Jackson builds through their annotated
 * constructors: the stage with its query parameter and rules, each rule with a keyword, match
 * strategy and field, and each ValueAndBoost pairing one field value with its factor. Missing
 * lists become empty ones and a missing factor becomes 1.0, so readers see no nulls there. The
 * annotated getters write the same property names back.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * For each rule whose keyword matches the query, boosts the documents whose field holds one of the
 * rule's values, each by its factor.
 */
@JsonTypeName("boost")
@Annotations.Schema(type = "boost", title = "Boost Documents",
                    description = "Boosts documents with given field values when the query matches a rule")
public class BoostStageConfig extends StageConfig implements MatchableStageConfig {

  @Annotations.SchemaProperty(title = "Query parameter", defaultValue = "q")
  private final String queryParam;

  @Annotations.SchemaProperty(title = "Rules")
  private final List<BoostRule> rules;

  @JsonCreator
  public BoostStageConfig(@JsonProperty("id") String id,
                          @JsonProperty("queryParam") String queryParam,
                          @JsonProperty("rules") List<BoostRule> rules) {
    super(id);
    // An absent or null value becomes "q", so getQueryParam, which MatchableStageConfig declares,
    // never returns null.
    this.queryParam = queryParam != null ? queryParam : "q";
    // Collections.emptyList is immutable, so nothing may be added to what getRules returns when no
    // rules were configured.
    this.rules = rules != null ? rules : Collections.<BoostRule>emptyList();
  }

  @Override
  @JsonProperty("queryParam")
  public String getQueryParam() {
    return queryParam;
  }

  @JsonProperty("rules")
  public List<BoostRule> getRules() {
    return rules;
  }

  public static class BoostRule extends MatchableRule {
    @Annotations.SchemaProperty(title = "Field", required = true)
    private final String field;

    @Annotations.SchemaProperty(title = "Values and boosts")
    private final List<ValueAndBoost> boosts;

    @JsonCreator
    public BoostRule(@JsonProperty("keyword") String keyword,
                     @JsonProperty("strategy") MatchStrategy strategy,
                     @JsonProperty("field") String field,
                     @JsonProperty("boosts") List<ValueAndBoost> boosts) {
      // keyword and strategy go unchanged to MatchableRule; a rule with no boosts can match yet
      // boosts nothing.
      super(keyword, strategy);
      this.field = field;
      this.boosts = boosts != null ? boosts : Collections.<ValueAndBoost>emptyList();
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    @JsonProperty("boosts")
    public List<ValueAndBoost> getBoosts() {
      return boosts;
    }
  }

  /**
   * Pairs one value of the rule's field with its factor; value has no default and stays null when
   * absent.
   */
  public static class ValueAndBoost {
    @Annotations.SchemaProperty(title = "Value", required = true)
    private final String value;

    @Annotations.SchemaProperty(title = "Boost", defaultValue = "1.0")
    private final Double boost;

    @JsonCreator
    public ValueAndBoost(@JsonProperty("value") String value, @JsonProperty("boost") Double boost) {
      this.value = value;
      // A null or absent factor becomes 1.0, so getBoost can unbox without a null check; for
      // example, {"value": "red"} yields the pair red and 1.0.
      this.boost = boost != null ? boost : 1.0;
    }

    @JsonProperty("value")
    public String getValue() {
      return value;
    }

    @JsonProperty("boost")
    public double getBoost() {
      return boost;
    }
  }
}
