package com.ixsadex.apollo.common.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Solr-side figures of a collection: documents, search requests and their rate, index size over
 * all active replicas and the newest index modification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionMetrics {
  public String collectionId;
  public long documentCount;
  public long requestCount;
  /**
   * A double, so it can hold fractional rates; the counts are longs.
   */
  public double qps;
  public long sizeInBytes;
  /**
   * Null when unknown.
   */
  public Date lastModified;

  public CollectionMetrics() {
  }

  public CollectionMetrics(String collectionId, long documentCount, long requestCount, double qps, long sizeInBytes,
                           Date lastModified) {
    this.collectionId = collectionId;
    this.documentCount = documentCount;
    this.requestCount = requestCount;
    this.qps = qps;
    this.sizeInBytes = sizeInBytes;
    this.lastModified = lastModified;
  }

  public long getDocumentCount() {
    return documentCount;
  }

  public long getRequestCount() {
    return requestCount;
  }

  public double getQps() {
    return qps;
  }

  /**
   * Summed over all active replicas, so it grows with the replication factor.
   */
  public long getSizeInBytes() {
    return sizeInBytes;
  }
}
