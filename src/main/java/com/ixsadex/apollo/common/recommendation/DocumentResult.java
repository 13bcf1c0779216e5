package com.ixsadex.apollo.common.recommendation;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A document id with an optional weight, e.g. {"docId": "p1", "weight": 2.5}.
 */
public class DocumentResult {

  private final String docId;
  private Double weight;

  public DocumentResult(String docId) {
    // Without a weight the result sorts last in CompareDocumentResult.
    this(docId, null);
  }

  @JsonCreator
  public DocumentResult(@JsonProperty("docId") String docId, @JsonProperty("weight") Double weight) {
    this.docId = docId;
    this.weight = weight;
  }

  @JsonProperty("docId")
  public String getDocId() {
    return docId;
  }

  /**
   * Null when the document has no weight.
   */
  @JsonProperty("weight")
  public Double getWeight() {
    return weight;
  }

  public void setWeight(Double weight) {
    this.weight = weight;
  }

  @Override
  public String toString() {
    // Prints "p1^2.5" with a weight and "p1" without one.
    return docId + (weight != null ? "^" + weight : "");
  }
}
