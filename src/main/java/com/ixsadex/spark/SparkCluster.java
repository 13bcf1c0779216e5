/*
 * Declares a single accessor that reports a Spark cluster's master URL.
 */
package com.ixsadex.spark;

public interface SparkCluster {

    String getMasterURL();
}
