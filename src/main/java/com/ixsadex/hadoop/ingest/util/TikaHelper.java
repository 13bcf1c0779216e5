/*
 * Declares an enum of counter names, such as processed documents and failed extractions, next to a
 * class logger.
 */
package com.ixsadex.hadoop.ingest.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TikaHelper {

  private static transient Logger log = LoggerFactory.getLogger(TikaHelper.class);

  public static enum Counters {
    NO_CONTENT_OR_TEXT,
    ALREADY_HAS_TEXT,
    PROCESSED_DOCS,
    FORCED_GC,
    EXTRACT_FAILED,
    PUT_DOCUMENT_FAILED }

}
