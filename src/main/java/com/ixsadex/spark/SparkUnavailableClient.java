package com.ixsadex.spark;

import com.google.inject.Singleton;

/**
 * The SparkClient of a process that has no Spark: every submitted job fails with
 * {@link SparkNotAvailableException}. It is SparkClient's default binding; an explicit binding
 * replaces it.
 */
@Singleton
public class SparkUnavailableClient implements SparkClient {

  @Override
  public <T, SC extends SparkJobConfig> SparkResponse<T> submitJob(SparkJob<T, SC> job) {
    // Thrown before the job is looked at, so every job fails alike, a null one included.
    throw new SparkNotAvailableException("Spark is not available in this process.");
  }

  /**
   * Nothing is held, so closing does nothing and may be repeated.
   */
  @Override
  public void close() {
  }
}
