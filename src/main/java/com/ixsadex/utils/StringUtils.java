package com.ixsadex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Text helpers of the connectors service.
 */
public class StringUtils {

  private StringUtils() {
  }

  /**
   * Reads a date in the Solr format, UTC, e.g. "2024-01-31T12:00:00.000Z", as the connectors
   * service writes its job times.
   */
  public static Date parseDate(String text) throws ParseException {
    // A new format per call because SimpleDateFormat is not thread-safe. Only a literal Z is
    // accepted, not an offset.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.parse(text);
  }
}
