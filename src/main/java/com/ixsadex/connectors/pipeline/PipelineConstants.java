/*
 * Holds string constants shared between connector components. These include status names, among
 * them PROCESSED_COUNT, which ConnectorsCallback appends to stage counter names. They also include
 * section keys, default pipeline and stage names, field-mapper config ids and stage option keys.
 * As interface fields, they are all implicitly public static final, and implementing classes can
 * use them unqualified.
 */
package com.ixsadex.connectors.pipeline;

/**
 * Constants used to communicate between components
 */
public interface PipelineConstants {

  /*
   * Document processing status constants
   */
  public static final String INPUT_COUNT = "input";
  /**
   * ConnectorsCallback.onComplete ends each stage's success counter with this value, so
   * getPipelineStats lists it under the key processed.
   */
  public static final String PROCESSED_COUNT = "processed";
  public static final String OUTPUT_COUNT = "output";
  public static final String FAILED_COUNT = "failed";
  public static final String SKIPPED_COUNT = "skipped";
  public static final String NEW_COUNT = "new";
  public static final String UPDATED_COUNT = "updated";
  public static final String DELETED_COUNT = "deleted";
  public static final String UNMODIFIED_COUNT = "unmodified";
  public static final String ACCESS_DENIED_COUNT = "access_denied";
  public static final String ROBOTS_DENIED_COUNT = "robots_denied";
  public static final String FILTER_DENIED_COUNT = "filter_denied";

  /**
   * Has the same value as the key getPipelineStats uses for each stage's counter map.
   */
  public static final String S_COUNTERS = "counters";
  public static final String S_STATE = "state";

  /*
   * Pipeline names constants
   */
  public static final String LOGGING_PIPELINE = "Documents_Parsing_debug_logging";
  /**
   * Shares the value conn_solr with SOLR_STAGE and DEFAULT_PIPELINE, so comparing a name against
   * any of the three gives the same result.
   */
  public static final String SOLR_PIPELINE = "conn_solr";
  public static final String NOOP_PIPELINE = "Discard";

  /*
   * Pipeline stage names constants
   */
  public static final String LOGGING_STAGE = "conn_logging";
  public static final String SOLR_STAGE = "conn_solr";
  public static final String TIKA_STAGE = "conn_tika";
  public static final String MAPPING_STAGE = "conn_mapping";
  public static final String MULTIVALUE_RESOLVER_STAGE = "conn_multivalue_resolver";
  /**
   * Points at the same conn_solr value as SOLR_PIPELINE rather than at one of the default system
   * pipeline names below.
   */
  public static final String DEFAULT_PIPELINE = "conn_solr";
  public static final String F_INPUTSTREAM = "inputstream";

  // Field mapping
  public static final String SVN_FIELD_MAPPER_CONFIG = "default_svn_field_mapper";
  public static final String LOGSTASH_FIELD_MAPPER_CONFIG = "default_logstash_field_mapper";
  public static final String EMPTY_FIELD_MAPPER_CONFIG = "empty_field_mapper";
  
  public static final String SOLR_STAGE_BUFFER = "solr_buffer_enabled";
  
  // Language detection
  public static final String LANGUAGE_DETECTION_STAGE = "conn_language_detection";
  public static final String DEFAULT_CSV_PARSE_STAGE = "csv_parse_stage_default";
  public static final String DEFAULT_JSON_PARSE_STAGE = "json_parse_stage_default";
  public static final String TIKA_ORIGINAL_CONTENT_CSV_DISABLED_STAGE = "tika_content_csv_disabled_stage";

  /*
   * Default system pipeline names.
   */
  public static final String DOCUMENTS_PIPELINE_NAME = "Documents_Parsing";
  public static final String SOURCE_CODE_PIPELINE_NAME = "Source_Code";
  public static final String LOGSTASH_PIPELINE_NAME = "Logstash";
  public static final String DEFAULT_DATA_PIPELINE_NAME = "Default_Data";
  public static final String JSON_PIPELINE_NAME = "JSON";
  public static final String CSV_PIPELINE_NAME = "CSV";

}
