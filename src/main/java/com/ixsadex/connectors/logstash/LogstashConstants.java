/*
 * Holds the string pieces used to find the bundled Logstash start script, to recognise markers in
 * its output lines and to build the extra output block added to a user's configuration.
 */
package com.ixsadex.connectors.logstash;

import java.io.File;

public class LogstashConstants {

  public static final String BAT_EXTENSION = ".bat";
  public static final String LOGSTASH_FOLDER_NAME = "logstash-1.4.2";
  /**
   * Tail of the start script path, e.g. /bin/logstash on Unix-like systems; on Windows the caller
   * appends .bat afterwards.
   */
  public static final String LOGSTASH_BIN_FOLDER_PATH = File.separator + "bin" + File.separator + "logstash";

  public static final String ERROR_PREFIX = "Error: ";
  public static final String OUTPUT_ERROR_PREFIX = "__error";
  public static final String OUTPUT_STACKTRACE_PREFIX = "__stacktrace";
  public static final String IXSADEX_PIPELINE_OUTPUT = "ixsadex_pipeline_output";
  public static final String ZK_CONNECT = "zk_connect";
  public static final String PIPELINE_NAME = "pipeline_name";
  public static final String COLLECTION_NAME = "collection_name";
  public static final String BUFFER_SIZE = "buffer_size";
  public static final String DATASOURCE_ID = "datasource_id";

  public static final String SPACE = " ";
  /**
   * Logstash's assignment arrow, placed between each key above and its value.
   */
  public static final String ASSIGN = "=>";
  public static final String START_BRACE = "{";
  public static final String END_BRACE = "}";
  public static final String SINGLE_QUOTE = "'";
  public static final String DOUBLE_QUOTE = "\"";
  public static final String EQUALS = "=";

  public static final String CONFIGURATION_STRING_PARAMETER = "-e";

  public static final String DOCS_INDEXED_PREFIX = "__docs_indexed";
}
