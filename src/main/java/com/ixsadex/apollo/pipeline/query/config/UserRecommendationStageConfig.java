/*
 * Holds the settings of a user-recommendation stage: an optional collection, the number of items,
 * the item type, the context key for the results, and the weights given to the first item and
 * towards the last. Jackson builds it through the annotated constructor and writes it back through
 * the getters. The constructor defaults only the item count and the result key, and keeps the
 * other fields as given.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Asks the recommend service for the items related to the request's user_id (numRecommendations
 * at most) and keeps them as document results in the context under resultKey, weighted from
 * maxPosWeight (the first) down towards minPosWeight. collection, when set, replaces the pipeline's
 * collection.
 */
@JsonTypeName("user-recommendation")
@Annotations.Schema(type = "user-recommendation", title = "User Recommendations",
                    description = "Keeps the documents that signals recommend for the user in the pipeline context")
public class UserRecommendationStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Collection",
                              description = "The collection whose signals are used; the pipeline's when absent")
  private final String collection;

  @Annotations.SchemaProperty(title = "Number of recommendations", defaultValue = "10")
  private final Integer numRecommendations;

  @Annotations.SchemaProperty(title = "Item type", description = "Type of the user item in the aggregated signals")
  private final String aggrType;

  @Annotations.SchemaProperty(title = "Result key", defaultValue = "userRecommendations")
  private final String resultKey;

  @Annotations.SchemaProperty(title = "Weight of the first item", defaultValue = "10.0")
  private final Double maxPosWeight;

  @Annotations.SchemaProperty(title = "Weight towards the last item", defaultValue = "1.0")
  private final Double minPosWeight;

  @JsonCreator
  public UserRecommendationStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty("collection") String collection,
                                       @JsonProperty("numRecommendations") Integer numRecommendations,
                                       @JsonProperty("aggrType") String aggrType,
                                       @JsonProperty("resultKey") String resultKey,
                                       @JsonProperty("maxPosWeight") Double maxPosWeight,
                                       @JsonProperty("minPosWeight") Double minPosWeight) {
    super(id);
    // collection stays null when absent, which is the case the schema describes as using the
    // pipeline's own collection.
    this.collection = collection;
    // numRecommendations and resultKey take the schema's defaults; for example, {} gives 10 and
    // "userRecommendations".
    this.numRecommendations = numRecommendations != null ? numRecommendations : 10;
    // aggrType has no default and stays null when absent.
    this.aggrType = aggrType;
    this.resultKey = resultKey != null ? resultKey : "userRecommendations";
    // maxPosWeight and minPosWeight are stored as given with no default, so {} leaves both null
    // and their getters return null. Unboxing them without a check would throw
    // NullPointerException.
    this.maxPosWeight = maxPosWeight;
    this.minPosWeight = minPosWeight;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return collection;
  }

  @JsonProperty("numRecommendations")
  public Integer getNumRecommendations() {
    return numRecommendations;
  }

  @JsonProperty("aggrType")
  public String getAggrType() {
    return aggrType;
  }

  @JsonProperty("resultKey")
  public String getResultKey() {
    return resultKey;
  }

  @JsonProperty("maxPosWeight")
  public Double getMaxPosWeight() {
    return maxPosWeight;
  }

  @JsonProperty("minPosWeight")
  public Double getMinPosWeight() {
    return minPosWeight;
  }
}
