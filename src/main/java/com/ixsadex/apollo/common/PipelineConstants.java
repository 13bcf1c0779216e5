/*
 * Holds default pipeline ids, the field name for a document's input stream, and counter names for
 * pipeline processing and for document changes. It also provides a helper that derives a
 * collection's default pipeline id.
 */
package com.ixsadex.apollo.common;

public class PipelineConstants {
  public static final String DEFAULT_INDEX_PIPELINE_ID = "default";
  public static final String DEFAULT_QUERY_PIPELINE_ID = "default";
  public static final String DEFAULT_PIPELINE_SUFFIX = "-" + DEFAULT_INDEX_PIPELINE_ID;

  public static final String F_INPUTSTREAM = "_input_stream_";

  public static final String INPUT_COUNT = "input";
  public static final String PROCESSED_COUNT = "processed";
  public static final String OUTPUT_COUNT = "output";
  public static final String FAILED_COUNT = "failed";
  public static final String SKIPPED_COUNT = "skipped";

  public static final String NEW_COUNT = "new";
  public static final String UPDATED_COUNT = "updated";
  public static final String DELETED_COUNT = "deleted";
  public static final String UNMODIFIED_COUNT = "unmodified";

  /**
   * Appends "-default", so collection "products" gives "products-default"; a null name gives
   * "null-default".
   */
  public static String getDefaultPipelineForCollection(String collectionName) {
    return collectionName + DEFAULT_PIPELINE_SUFFIX;
  }
}
