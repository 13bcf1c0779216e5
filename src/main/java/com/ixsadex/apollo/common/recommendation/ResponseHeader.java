/*
 * Carries a recommendation's query parameters and elapsed time in a response; Jackson writes it
 * through the annotated getters as queryParams and totalTime, and fills it through the setters.
 */
package com.ixsadex.apollo.common.recommendation;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The parameters a recommendation was computed for and the time it took (ms).
 */
public class ResponseHeader {

  private RecommenderQueryParams queryParams;
  /**
   * Zero until it is set.
   */
  private long totalTime;

  @JsonProperty("queryParams")
  public RecommenderQueryParams getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(RecommenderQueryParams queryParams) {
    this.queryParams = queryParams;
  }

  @JsonProperty("totalTime")
  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  @Override
  public String toString() {
    return "ResponseHeader{queryParams=" + queryParams + ", totalTime=" + totalTime + "}";
  }
}
