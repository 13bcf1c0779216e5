package com.ixsadex.apollo.solr.client;

/**
 * A Solr or ZooKeeper call failed: Solr answered with an error status or an error body, or the
 * cluster state could not be read.
 */
public class SolrAPIException extends Exception {

  public SolrAPIException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause, e.g. a ZooKeeper error, for the log.
   */
  public SolrAPIException(String message, Throwable cause) {
    super(message, cause);
  }
}
