package com.ixsadex.spark;

/**
 * Thrown when a Spark job is submitted but no Spark master is available.
 */
public class SparkNotAvailableException extends RuntimeException {

  /**
   * A RuntimeException, so submitJob can throw it without declaring it.
   */
  public SparkNotAvailableException(String message) {
    super(message);
  }
}
