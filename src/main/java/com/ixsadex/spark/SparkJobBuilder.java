/*
 * Turns a job config of type SC into a SparkJob, and reports SC's class.
 */
package com.ixsadex.spark;

public interface SparkJobBuilder<SC extends SparkJobConfig> {

    SparkJob<?, SC> buildSparkJob(SC config);

    Class<SC> getConfigClass();
}
