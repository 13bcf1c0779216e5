package com.ixsadex.apollo.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parses dates given in any of a list of formats and formats them for Solr
 * ("2015-01-31T10:00:00.000Z", always UTC) or as zoned ISO-8601 text ("2015-01-31T10:00:00-05:00").
 * Instances are immutable and thread-safe.
 */
public class DateUtils {

  /**
   * The Joda-Time patterns every instance understands unless given its own list, tried in order.
   * Patterns without a zone are read in UTC.
   */
  public static final List<String> COMMON_FORMATS = Collections.unmodifiableList(Arrays.asList(
      "yyyy-MM-dd'T'HH:mm:ss.SSSZZ",
      "yyyy-MM-dd'T'HH:mm:ssZZ",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd HH:mm:ss.SSSZZ",
      "yyyy-MM-dd HH:mm:ssZZ",
      "yyyy-MM-dd HH:mm:ss.SSS",
      "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm",
      "yyyy-MM-dd",
      "EEE MMM dd HH:mm:ss zzz yyyy",  // java.util.Date.toString()
      "EEE, dd MMM yyyy HH:mm:ss Z"    // RFC 1123
  ));

  /**
   * The literal 'Z' is correct only because this formatter prints in UTC.
   */
  private static final DateTimeFormatter SOLR_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC();
  /**
   * Prints the date's own offset ('Z' for UTC) and drops milliseconds.
   */
  private static final DateTimeFormatter ZONED_FORMAT = ISODateTimeFormat.dateTimeNoMillis();

  /**
   * One instance for all callers of getDefault; no instance has state that changes.
   */
  private static final DateUtils DEFAULT = new DateUtils(false);

  private final List<String> formats;
  private final List<DateTimeFormatter> parsers;

  /**
   * @param keepZone if true, parsed dates keep the offset given in the text; otherwise they are
   *                 converted to UTC
   */
  public DateUtils(boolean keepZone) {
    this(keepZone, null, null);
  }

  /**
   * Parses the given Joda-Time patterns (in order, results in UTC).
   */
  public DateUtils(List<String> formats) {
    this(false, formats, null);
  }

  /**
   * @param keepZone    if true, parsed dates keep the offset given in the text
   * @param formats     Joda-Time patterns to try in order; null means {@link #COMMON_FORMATS}
   * @param defaultZone zone of texts that name none, and of results when keepZone is false; null
   *                    means UTC
   */
  public DateUtils(boolean keepZone, List<String> formats, DateTimeZone defaultZone) {
    DateTimeZone zone = defaultZone != null ? defaultZone : DateTimeZone.UTC;
    // The list is copied, so later changes to the caller's list do not reach this instance.
    this.formats = Collections.unmodifiableList(new ArrayList<>(formats != null ? formats : COMMON_FORMATS));
    List<DateTimeFormatter> list = new ArrayList<>(this.formats.size());
    for (String format : this.formats) {
      // The zone is used for texts that name none and, unless keepZone is set, for every result.
      DateTimeFormatter parser = DateTimeFormat.forPattern(format).withZone(zone);
      // With keepZone, "2015-01-31T10:00:00-05:00" keeps -05:00; without it, the same text becomes
      // 15:00 UTC.
      list.add(keepZone ? parser.withOffsetParsed() : parser);
    }
    this.parsers = list;
  }

  /**
   * A shared instance with the common formats, results in UTC.
   */
  public static DateUtils getDefault() {
    return DEFAULT;
  }

  /**
   * Reads a date: a {@link Date}, a {@link DateTime}, a number of epoch milliseconds, or text in
   * one of this instance's formats.
   *
   * @throws ParseException if the value is null or in none of the formats
   */
  public DateTime parse(Object value) throws ParseException {
    // DateTime, Date and Number skip the formats; Date and Number always come out in UTC, even
    // when defaultZone is set.
    if (value instanceof DateTime) {
      return (DateTime) value;
    }
    if (value instanceof Date) {
      return new DateTime(((Date) value).getTime(), DateTimeZone.UTC);
    }
    if (value instanceof Number) {
      return new DateTime(((Number) value).longValue(), DateTimeZone.UTC);
    }
    if (value == null) {
      throw new ParseException("No date given", 0);
    }
    // Any other object is read through its toString, e.g. the CharSequence that parseAndSolrFormat
    // passes in.
    String text = value.toString().trim();
    // The first pattern that matches the whole text wins, so the longer patterns come before the
    // shorter ones they share a prefix with.
    for (DateTimeFormatter parser : parsers) {
      try {
        return parser.parseDateTime(text);
      } catch (IllegalArgumentException e) {
        // not this format, try the next
      }
    }
    // The error offset is always 0 and does not point at the failing character.
    throw new ParseException("Unparseable date: '" + text + "', expected one of " + formats, 0);
  }

  /**
   * Parses the text and returns it in Solr's format.
   */
  public String parseAndSolrFormat(CharSequence text) throws ParseException {
    return solrFormat(parse(text));
  }

  /**
   * Rewrites the date under the given key (if there is one) in Solr's format; returns the map.
   */
  public Map<CharSequence, Object> ensureCorrectTimeFormat(String key, Map<CharSequence, Object> map) throws ParseException {
    // Every key whose string form equals key is rewritten in place, so String and StringBuilder
    // keys with the same text both change; null values stay.
    for (Map.Entry<CharSequence, Object> entry : map.entrySet()) {
      if (entry.getKey() != null && key.equals(entry.getKey().toString()) && entry.getValue() != null) {
        entry.setValue(solrFormat(parse(entry.getValue())));
      }
    }
    return map;
  }

  /**
   * e.g. 0 gives "1970-01-01T00:00:00.000Z".
   */
  public static String solrFormat(long epochMillis) {
    return SOLR_FORMAT.print(epochMillis);
  }

  public static String solrFormat(Date date) {
    return solrFormat(date.getTime());
  }

  public static String solrFormat(DateTime dateTime) {
    return SOLR_FORMAT.print(dateTime);
  }

  /**
   * ISO-8601 text in the date's own zone, without milliseconds, e.g. "1970-01-01T00:00:00Z".
   */
  public static String zonedFormat(DateTime dateTime) {
    return ZONED_FORMAT.print(dateTime);
  }

  /**
   * Reads text holding a number as epoch time.
   *
   * @param inSeconds whether the number counts seconds rather than milliseconds
   * @return the epoch milliseconds, or Long.MIN_VALUE if the text is not a number
   */
  public static long toEpoch(String text, boolean inSeconds) {
    if (text == null) {
      // Long.MIN_VALUE marks "not a number", so callers must compare against it rather than test
      // for a negative value.
      return Long.MIN_VALUE;
    }
    try {
      long value = Long.parseLong(text.trim());
      // e.g. "1420070400" with inSeconds gives 1420070400000.
      return inSeconds ? value * 1000L : value;
    } catch (NumberFormatException e) {
      return Long.MIN_VALUE;
    }
  }
}
