/*
 * Defines string constants for the aggregation service: its name and REST path, a path for stored
 * aggregations, the request parameter and action values it understands, parameter keys for an
 * aggregation definition, the names of two standard pipelines, and an enum that tells raw event
 * records from aggregated ones.
 */
package com.ixsadex.apollo.common;

public class AggregatorConstants {
  public static final String SERVICE_NAME = "aggregator";
  public static final String SERVICE_PATH = "/aggregator";

  public static final String ZK_AGGREGATIONS_PATH = "/aggregations";

  public static final String PARAM_POSITION = "position";

  public static final String A_ACTION = "action";
  public static final String A_STATUS = "status";
  public static final String A_RUN = "run";
  public static final String A_STOP = "stop";

  public static final String P_TYPES = "types";
  public static final String P_FIELDS = "fields";
  public static final String P_AGGREGATOR = "aggregator";
  public static final String P_RANGE = "range";
  public static final String P_TIME = "time";
  public static final String P_REMOVE = "remove";
  public static final String P_ANY_AGGR = "any_aggr";
  public static final String P_ROLLING = "rolling";
  public static final String P_SYNC = "sync";
  public static final String P_SORT = "sort";

  //standard pipelines/chains
  public static final String AGGREGATOR_DEFAULT_PIPELINE = "_aggregation_default";
  public static final String AGGREGATOR_ROLLUP_PIPELINE = "_aggregation_rollup";



  /**
   * Marks whether a signal record is a raw event or the output of an aggregation.
   */
  public static enum SignalRecordType {
    EVENT, AGGREGATED
  }
}
