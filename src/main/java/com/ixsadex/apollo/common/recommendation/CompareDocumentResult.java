package com.ixsadex.apollo.common.recommendation;

import java.util.Comparator;

/**
 * Orders document results by weight, highest first; results without a weight come last.
 */
public class CompareDocumentResult implements Comparator<DocumentResult> {

  @Override
  public int compare(DocumentResult a, DocumentResult b) {
    if (a.getWeight() == null || b.getWeight() == null) {
      // Weights 2.5, null and 1.0 sort as 2.5, 1.0, null.
      return a.getWeight() == null ? (b.getWeight() == null ? 0 : 1) : -1;
    }
    // b comes first so that higher weights sort first.
    return Double.compare(b.getWeight(), a.getWeight());
  }
}
