/*
 * Filled through the setters and written to JSON under the names of the getters. Fields that are
 * never set stay 0 or null, and a null solrParams is still written, since this class sets no
 * inclusion rule.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Debug part of a recommendation answer: Solr's time (ms), the whole time (ms) and the parameters
 * sent to Solr.
 */
public class RecommendationDebugQuery {

  private long queryTime;
  private long aggrTime;
  private Map<String, List<String>> solrParams;

  @JsonProperty("queryTime")
  public long getQueryTime() {
    return queryTime;
  }

  public void setQueryTime(long queryTime) {
    this.queryTime = queryTime;
  }

  @JsonProperty("aggrTime")
  public long getAggrTime() {
    return aggrTime;
  }

  public void setAggrTime(long aggrTime) {
    this.aggrTime = aggrTime;
  }

  @JsonProperty("solrParams")
  public Map<String, List<String>> getSolrParams() {
    return solrParams;
  }

  public void setSolrParams(Map<String, List<String>> solrParams) {
    this.solrParams = solrParams;
  }

  @Override
  public String toString() {
    // Prints every field, including all Solr parameters.
    return "RecommendationDebugQuery{queryTime=" + queryTime + ", aggrTime=" + aggrTime + ", solrParams=" + solrParams + "}";
  }
}
