/*
 * Pairs a query with a weight that setWeight can change in place, and CompareQueryResult sorts
 * these results by that weight, highest first.
 */
package com.ixsadex.apollo.common.recommendation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A query with its summed signal weight, e.g. {"query": "ipod", "weight": 3.5}.
 */
public class QueryResult {

  private final String query;
  private float weight;

  @JsonCreator
  public QueryResult(@JsonProperty("query") String query, @JsonProperty("weight") float weight) {
    this.query = query;
    this.weight = weight;
  }

  @JsonProperty("query")
  public String getQuery() {
    return query;
  }

  @JsonProperty("weight")
  public float getWeight() {
    return weight;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  @Override
  public String toString() {
    // Gives e.g. "ipod^3.5".
    return query + "^" + weight;
  }
}
