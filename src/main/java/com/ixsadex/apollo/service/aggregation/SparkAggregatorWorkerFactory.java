/*
 * Declares an empty class with no fields or methods.
 */
package com.ixsadex.apollo.service.aggregation;

public class SparkAggregatorWorkerFactory {}
