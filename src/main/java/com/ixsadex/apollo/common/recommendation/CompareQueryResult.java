package com.ixsadex.apollo.common.recommendation;

import java.util.Comparator;

/**
 * Orders query results by weight, highest first.
 */
public class CompareQueryResult implements Comparator<QueryResult> {

  @Override
  public int compare(QueryResult a, QueryResult b) {
    // b comes first so that the highest weight sorts first. Float.compare puts NaN above every
    // number, so a NaN weight sorts first.
    return Float.compare(b.getWeight(), a.getWeight());
  }
}
