/*
 * Wraps the items of one answer, of any element type T, with a header and optional debug data.
 * Because of the NON_NULL inclusion rule, a null header or null debug info is left out of the JSON
 * instead of being written as null.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The answer of the recommend service, e.g.
 * {"responseHeader": {"queryParams": {...}, "totalTime": 12}, "items": [{"docId": "p1", "weight": 2.5}]}
 * with "debugInfo" only when asked for.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RecommendationResponse<T> {

  private ResponseHeader responseHeader;
  private List<T> items;
  private RecommendationDebugQuery debugInfo;

  public RecommendationResponse() {
    // Gives an answer with an empty item list and no header or debug info.
    this(null, null, null);
  }

  @JsonCreator
  public RecommendationResponse(@JsonProperty("responseHeader") ResponseHeader responseHeader,
                                @JsonProperty("items") List<T> items,
                                @JsonProperty("debugInfo") RecommendationDebugQuery debugInfo) {
    this.responseHeader = responseHeader;
    // A null items list becomes an empty list, so an answer built this way always writes "items".
    this.items = items != null ? items : new ArrayList<T>();
    this.debugInfo = debugInfo;
  }

  @JsonProperty("responseHeader")
  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }

  public void setResponseHeader(ResponseHeader responseHeader) {
    this.responseHeader = responseHeader;
  }

  @JsonProperty("items")
  public List<T> getItems() {
    return items;
  }

  /**
   * Sets the items field, stored as given; a null list here drops "items" from the JSON.
   */
  public void setDocResults(List<T> items) {
    this.items = items;
  }

  @JsonProperty("debugInfo")
  public RecommendationDebugQuery getDebugInfo() {
    return debugInfo;
  }

  public void setDebugInfo(RecommendationDebugQuery debugInfo) {
    this.debugInfo = debugInfo;
  }

  @Override
  public String toString() {
    return "RecommendationResponse{responseHeader=" + responseHeader + ", items=" + items + ", debugInfo=" + debugInfo + "}";
  }
}
