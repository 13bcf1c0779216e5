package com.ixsadex.spark;

import java.io.Serializable;

import org.apache.spark.api.java.JavaSparkContext;

/**
* A unit of work run against a Spark context, described by its job config
*/
public abstract class SparkJob<T,SC extends SparkJobConfig> implements Serializable {
  /**
   * Holds the job's settings; getId and getName both read from it.
   */
  protected final SC jobConfig;

  public SparkJob(SC jobConfig) {
    this.jobConfig = jobConfig;
  }

  /**
   * Runs on the driver side with the given context and returns the job's result.
   */
  public abstract T run(JavaSparkContext sparkContext);

  public String getId() { return jobConfig.getId(); }

  /**
   * The name is the config's type, not a separate field.
   */
  public String getName() {
    return jobConfig.getType();
  }

  public SC getJobConfig() {
    return jobConfig;
  }
}
