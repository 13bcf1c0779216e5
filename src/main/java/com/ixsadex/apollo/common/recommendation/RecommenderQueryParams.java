/*
 * Holds the parameters of one recommendation request. Each of the three public constructors fills
 * only the fields of its request kind, and the rest keep their defaults: null, 0 or false. Jackson
 * reads and writes the fields directly through their annotations.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The parameters of one recommendation request; they are echoed in the answer's header.
 */
public class RecommenderQueryParams {

  @JsonProperty
  private String query;
  @JsonProperty
  private List<String> filterQueries;
  @JsonProperty
  private String docId;
  @JsonProperty
  private int rows;
  @JsonProperty
  private int aggrRows;
  @JsonProperty
  private String collection;
  @JsonProperty
  private String aggrType;
  @JsonProperty
  private int shinglesLimit;
  @JsonProperty
  private int termsLimit;
  @JsonProperty
  private boolean debug;

  /**
   * Jackson's way in: it builds an empty object and sets the annotated fields directly.
   */
  private RecommenderQueryParams() {
  }

  /**
   * Items for a query.
   */
  public RecommenderQueryParams(String query, List<String> filterQueries, Integer rows, Integer aggrRows,
                                String collection, String aggrType, Boolean debug) {
    this.query = query;
    this.filterQueries = filterQueries;
    // rows and aggrRows are unboxed here, so a null for either throws NullPointerException.
    this.rows = rows;
    this.aggrRows = aggrRows;
    this.collection = collection;
    this.aggrType = aggrType;
    // A null debug counts as false.
    this.debug = debug != null && debug;
  }

  /**
   * Queries for an item.
   */
  public RecommenderQueryParams(String docId, int rows, String collection, String aggrType) {
    // Sets no query, filter queries, aggrRows or limits, and debug stays false.
    this.docId = docId;
    this.rows = rows;
    this.collection = collection;
    this.aggrType = aggrType;
  }

  /**
   * Items for an item.
   */
  public RecommenderQueryParams(String docId, int aggrRows, int rows, String collection,
                                int shinglesLimit, int termsLimit, String aggrType) {
    // aggrRows comes before rows in the argument list; both are int, so swapped arguments compile
    // without error.
    this.docId = docId;
    this.aggrRows = aggrRows;
    this.rows = rows;
    this.collection = collection;
    this.shinglesLimit = shinglesLimit;
    this.termsLimit = termsLimit;
    this.aggrType = aggrType;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public List<String> getFilterQueries() {
    return filterQueries;
  }

  public String getDocId() {
    return docId;
  }

  public int getRows() {
    return rows;
  }

  public int getAggrRows() {
    return aggrRows;
  }

  public String getCollection() {
    return collection;
  }

  public String getAggrType() {
    return aggrType;
  }

  public int getShinglesLimit() {
    return shinglesLimit;
  }

  public boolean isDebug() {
    return debug;
  }

  @Override
  public String toString() {
    // Prints every field, including the ones that have no getter.
    return "RecommenderQueryParams{query=" + query + ", filterQueries=" + filterQueries + ", docId=" + docId
        + ", rows=" + rows + ", aggrRows=" + aggrRows + ", collection=" + collection + ", aggrType=" + aggrType
        + ", shinglesLimit=" + shinglesLimit + ", termsLimit=" + termsLimit + ", debug=" + debug + "}";
  }
}
