package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for reading event timestamps and checking them against an aggregation time
 * window.
 */
public class EventTimeUtils {
  private static final Logger LOG = LoggerFactory.getLogger(EventTimeUtils.class);
  private static final DateUtils dateUtils = DateUtils.getDefault();

  /**
   * Private constructor to ensure that utility class is used statically.
   */
  private EventTimeUtils() {}

  /**
   * Get the time field specified in the aggregation job's configuration or use the default time field (timestamp_tdt)
   * @param timestampField - time field specified in the aggregation job's configuration
   * @param eventDocument - original event document
   * @return - original event's timestamp
   * @throws IllegalStateException - if the event has no value for the time field
   */
  public static CharSequence getEventTimestamp(String timestampField, Aggregatable eventDocument)
      throws IllegalStateException {
    // A null field name falls back to timestamp_tdt; the error below names that field even when a
    // custom one was given.
    if (timestampField == null) {
      timestampField = "timestamp_tdt";
    }
    if (eventDocument.getFieldValues(timestampField).isEmpty()) {
      throw new IllegalStateException("Error: event is missing required timestamp_tdt field: " + eventDocument);
    }
    // getFirstFieldValue returns Object, so String.valueOf takes its Object overload and a null
    // first value becomes "null" rather than throwing.
    return String.valueOf(eventDocument.getFirstFieldValue(timestampField));
  }

  /**
   * Get the value of the given time field from an event record
   * @param eventRecord - original event as a mapping from fields to field values
   * @param timestampField - time field specified in the aggregation job's configuration
   * @return - original event's timestamp, or an empty string if it is missing
   * @throws ParseException - declared for callers parsing the timestamp
   */
  @SuppressWarnings("unchecked")
  public static String getEventTimestamp(Map<CharSequence, Object> eventRecord, String timestampField)
      throws ParseException {
    // Stays empty when the field is missing or holds a type not handled below, so callers must
    // handle an empty result.
    String timestamp = "";
    try {
      Object object = eventRecord.get(timestampField);
      if (object == null) {
        LOG.warn("Timestamp field " + timestampField + " not found");
      } else if (object instanceof String) {
        timestamp = (String) object;
      } else if (object instanceof BytesCharSequence) {
        BytesCharSequence bytesCharSequence = (BytesCharSequence) object;
        timestamp = bytesCharSequence.toString();
      } else if (object instanceof Date) {
        // Date values are turned into Solr format so every branch returns a string.
        timestamp  = DateUtils.solrFormat((Date) object);
      }
    } catch (ClassCastException exception) {
      LOG.warn("Timestamp in Date format instead of expected String - ignoring. Exception: " + exception);
    }
    return timestamp;
  }

  /**
   * Parse a timestamp, store it in Solr date format under the given key and return the formatted value
   */
  @SuppressWarnings("unchecked")
  public static CharSequence storeSolrDateInMap(CharSequence key, CharSequence timestamp, Map<CharSequence, Object> map)
      throws ParseException {
    CharSequence solrDate = dateUtils.parseAndSolrFormat(timestamp);
    // Stored wrapped as BytesCharSequence to match the other char sequence values in the map.
    map.put(key, BytesCharSequence.of(solrDate));
    return solrDate;
  }

  /**
   * Convert Solr timestamp string to a Date object
   * @param timestamp - event time
   * @return - java.util.Date object
   */
  public static Date getDateFromSolrTimestamp(CharSequence timestamp) throws ParseException {
    return dateUtils.parse(timestamp).toDate();
  }

  /**
   * Figure out if current (incoming) event belongs to the current time window
   * @param timestamp - event timestamp
   * @param startTimestamp - start of the time window (UTC timestamp)
   * @param timeWindow - aggregation job's time window in seconds
   * @return - true if the event is no more than timeWindow seconds after the start of the window
   * @throws ParseException - if a timestamp cannot be parsed
   */
  public static boolean withinTimeWindow(String timestamp, String startTimestamp, long timeWindow)
      throws ParseException {
    boolean withinTimeWindow = false;

    Date startTime = getDateFromSolrTimestamp(startTimestamp.toString());
    Date currentTime = getDateFromSolrTimestamp(timestamp.toString());

    // Integer division truncates toward zero, so 1999 ms counts as 1 s and -500 ms counts as 0 s.
    long elapsedTimeInSeconds = (currentTime.getTime() - startTime.getTime()) / 1000L;

    // Only the upper bound is checked; an event before the window start gives a negative elapsed
    // time and still counts as inside.
    if (elapsedTimeInSeconds <= timeWindow) {
      withinTimeWindow = true;
    }
    return withinTimeWindow;
  }
}
