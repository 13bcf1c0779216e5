/*
 * Holds the four tunable settings of a recommendation-boosting stage, each optional in JSON.
 * Jackson passes absent fields to the constructor as null, and the constructor replaces each null
 * with the default its schema annotation lists, so every getter returns a non-null value.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Asks the recommend service for the items of the request's q (from the aggregated signals of
 * aggrType, numSignals of them at most) and boosts the numRecommendations best of them by their
 * weights ("bq" on boostId).
 */
@JsonTypeName("recommendation")
@Annotations.Schema(type = "recommendation", title = "Recommendation Boosting",
                    description = "Boosts the documents that signals recommend for the query")
public class RecommendationStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Number of recommendations", defaultValue = "10")
  private final Integer numRecommendations;

  @Annotations.SchemaProperty(title = "Number of signals", defaultValue = "100",
                              description = "How many aggregated signals are read")
  private final Integer numSignals;

  @Annotations.SchemaProperty(title = "Aggregation type", defaultValue = "*",
                              description = "aggr_type_s of the aggregated signals read")
  private final String aggrType;

  @Annotations.SchemaProperty(title = "Boost field", defaultValue = "id")
  private final String boostId;

  /**
   * Changing a default in this constructor without changing the matching defaultValue annotation
   * would make the schema shown to users disagree with what the stage receives.
   */
  @JsonCreator
  public RecommendationStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty("numRecommendations") Integer numRecommendations,
                                   @JsonProperty("numSignals") Integer numSignals,
                                   @JsonProperty("aggrType") String aggrType,
                                   @JsonProperty("boostId") String boostId) {
    super(id);
    // Boxed parameters let an absent field be told apart from a given zero. For example, {} gives
    // 10 recommendations, 100 signals, aggrType "*" and boostId "id", while {"numSignals": 0}
    // keeps 0.
    this.numRecommendations = numRecommendations != null ? numRecommendations : 10;
    this.numSignals = numSignals != null ? numSignals : 100;
    this.aggrType = aggrType != null ? aggrType : "*";
    this.boostId = boostId != null ? boostId : "id";
  }

  /**
   * The getters return the boxed values, which are never null because the constructor defaults
   * each one.
   */
  @JsonProperty("numRecommendations")
  public Integer getNumRecommendations() {
    return numRecommendations;
  }

  @JsonProperty("numSignals")
  public Integer getNumSignals() {
    return numSignals;
  }

  @JsonProperty("aggrType")
  public String getAggrType() {
    return aggrType;
  }

  @JsonProperty("boostId")
  public String getBoostId() {
    return boostId;
  }
}
