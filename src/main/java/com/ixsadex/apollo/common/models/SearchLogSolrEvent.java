package com.ixsadex.apollo.common.models;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A search as Solr reports it to the searchLogs service: the request parameters, each with its
 * values, the query time and the number of documents found, e.g.
 * {"queryParams": {"q": ["ipod"], "rows": ["10"]}, "QTime": 3, "numFound": 42}.
 */
public class SearchLogSolrEvent {

  /**
   * Each parameter maps to all of its values, even when there is only one.
   */
  @JsonProperty("queryParams")
  private Map<String, String[]> queryParams;

  /**
   * "QTime" is spelled as Solr writes it and does not match the field name.
   */
  @JsonProperty("QTime")
  private int qTime;

  @JsonProperty("numFound")
  private int numFound;

  /**
   * No setters exist; the annotated fields are filled directly.
   */
  public SearchLogSolrEvent() {
  }

  @JsonProperty("queryParams")
  public Map<String, String[]> getQueryParams() {
    return queryParams;
  }

  @JsonProperty("QTime")
  public int getQTime() {
    return qTime;
  }

  @JsonProperty("numFound")
  public int getNumFound() {
    return numFound;
  }

  @Override
  public String toString() {
    return "SearchLogSolrEvent [queryParams=" + queryParams + ", QTime=" + qTime + ", numFound=" + numFound + "]";
  }
}
