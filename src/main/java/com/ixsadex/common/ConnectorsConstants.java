/*
 * Shared string constants: a base path, paths nested under it, request parameter names and a
 * metric name suffix.
 */
package com.ixsadex.common;

public interface ConnectorsConstants {

  String SERVICE_NAME = "connectors";
  /**
   * Evaluates to "/connectors"; each ZK_ path below appends to it, so datasources becomes
   * "/connectors/datasources".
   */
  String API_PATH = "/" + SERVICE_NAME;
  
  String ZK_DATASOURCES_PATH = API_PATH + "/datasources";
  String ZK_PIPELINES_PATH = API_PATH + "/pipelines";
  String ZK_STAGES_PATH = API_PATH + "/stages";
  String ZK_CONFIG_PATH = API_PATH + "/config";
  String ZK_CHECKPOINTS_PATH = API_PATH + "/checkpoints";

  /**
   * Parameter names use snake_case, except initRegistry.
   */
  String P_ALIAS = "alias";
  String P_CLASS_NAME = "class_name";
  String P_REMOVE_UNKNOWN_PROPS = "remove_unknown_props";
  String P_VERIFY_ACCESS = "verify_access";
  String P_CLOSE = "close";
  String P_DRY_RUN = "dry_run";

  String P_ABORT = "abort";
  String P_WAIT_TIME = "wait_time";
  String P_FORCE = "force";
  String P_KEY = "key";
  String P_CUMULATIVE = "cumulative";
  String P_NAME = "name";
  String P_INIT_REGISTRY = "initRegistry";

  String METRICS_CONNECTOR_DS_COUNT_SUFFIX = ".datasource.count";
}
