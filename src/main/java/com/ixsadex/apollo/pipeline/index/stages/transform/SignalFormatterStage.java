package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Turns a signal event, as SignalToPipelineComponent posts it (id, epoch, timestamp, type and
 * "params.*" fields), into the document the signals collection holds, ready for the field mapping
 * of the _signals_ingest pipeline:
 * <ul>
 * <li>"timestamp" becomes the Solr (UTC) form of the event time, taken from "epoch" when present,
 * which is then dropped; "tz_timestamp_txt" keeps the time as local text, in the configured zone
 * or the event's own offset;</li>
 * <li>"query_orig_s" keeps "params.query" as sent; with normalizeQuery the query is trimmed,
 * lower-cased and its whitespace collapsed;</li>
 * <li>"filters_orig_ss" keeps each filter query of "params.filterQueries", which becomes one
 * canonical text: the filters sorted and joined with " AND ";</li>
 * <li>"flag" is set to the configured flag unless the event has one.</li>
 * </ul>
 * Documents that only carry commands (a commit) pass unchanged.
 */
@Stage
public class SignalFormatterStage extends SimpleIndexStage<SignalFormatterConfig> {

  /**
   * Used only in eventTime to read "timestamp" together with the offset written in it.
   */
  private static final DateUtils ZONED_DATES = new DateUtils(true);

  @Override
  public PipelineDocument process(PipelineContext context, SignalFormatterConfig config, PipelineDocument document,
                                  StageCallback<PipelineDocument> callback) throws Exception {
    // Returns before any field is touched.
    if (PipelineDocumentUtils.isCommandsDocument(document)) {
      return document;
    }

    DateTime time = eventTime(document);
    if (time != null) {
      // Changes the zone, not the instant. "timestamp" keeps the same moment, and only
      // tz_timestamp_txt shows the configured zone.
      if (config.getTimeZone() != null) {
        time = time.withZone(DateTimeZone.forID(config.getTimeZone()));
      }
      document.setField("timestamp", DateUtils.solrFormat(time));
      document.setField("tz_timestamp_txt", DateUtils.zonedFormat(time));
    }
    // Removed whether or not a time was found.
    document.removeFields("epoch");

    // Only the first value is used.
    Object query = document.getFirstFieldValue("params.query");
    if (query != null) {
      // Set whether or not the query is normalized.
      String original = String.valueOf(query);
      document.setField("query_orig_s", original);
      if (config.getNormalizeQuery()) {
        // ROOT keeps lower-casing the same on every server locale. "  Red   Shoes " becomes "red
        // shoes".
        Locale locale = config.getLocale() != null ? Locale.forLanguageTag(config.getLocale()) : Locale.ROOT;
        document.setField("params.query", original.trim().replaceAll("\\s+", " ").toLowerCase(locale));
      }
    }

    // A value that is itself a collection is opened one level. Null values are skipped.
    List<String> filters = new ArrayList<>();
    if (document.hasField("params.filterQueries")) {
      for (Object value : document.getFieldValues("params.filterQueries")) {
        if (value instanceof Collection) {
          for (Object filter : (Collection<?>) value) {
            filters.add(String.valueOf(filter));
          }
        } else if (value != null) {
          filters.add(String.valueOf(value));
        }
      }
    }
    if (!filters.isEmpty()) {
      // Cleared first so running the stage again does not repeat the originals.
      document.removeFields("filters_orig_ss");
      for (String filter : filters) {
        document.addField("filters_orig_ss", filter);
      }
      // Sorted only after the originals are stored, so filters_orig_ss keeps the event's order.
      // String order is case-sensitive: ["b:2", "a:1"] gives "a:1 AND b:2".
      Collections.sort(filters);
      StringBuilder canonical = new StringBuilder();
      for (String filter : filters) {
        if (canonical.length() > 0) {
          canonical.append(" AND ");
        }
        canonical.append(filter);
      }
      document.setField("params.filterQueries", canonical.toString());
    }

    // A flag under either "flag" or "params.flag" counts as the event's own.
    if (config.getFlag() != null && !document.hasField("flag") && !document.hasField("params.flag")) {
      document.setField("flag", config.getFlag());
    }
    return document;
  }

  /**
   * The event time with the offset the event gave in "timestamp"; "epoch" (milliseconds), when
   * present, gives the instant, and an unreadable timestamp then only loses the offset. Null when
   * the document has neither.
   */
  private DateTime eventTime(PipelineDocument document) throws ParseException {
    Object epoch = document.getFirstFieldValue("epoch");
    // A Number is taken as milliseconds as is; anything else goes through toEpoch. Long.MIN_VALUE
    // below stands for no epoch.
    long millis = epoch instanceof Number ? ((Number) epoch).longValue()
        : DateUtils.toEpoch(epoch != null ? String.valueOf(epoch) : null, false);
    Object timestamp = document.getFirstFieldValue("timestamp");
    DateTime zoned = null;
    if (timestamp != null) {
      try {
        zoned = ZONED_DATES.parse(timestamp);
      } catch (ParseException e) {
        // Rethrown only when there is no epoch to fall back on.
        if (millis == Long.MIN_VALUE) {
          throw e;
        }
      }
    }
    if (millis == Long.MIN_VALUE) {
      return zoned;
    }
    // Epoch 0 with a "+02:00" timestamp gives 1970-01-01T02:00+02:00. With no readable timestamp
    // the zone is UTC.
    return new DateTime(millis, zoned != null ? zoned.getZone() : DateTimeZone.UTC);
  }

  @Override
  public Class<SignalFormatterConfig> getStageConfigClass() {
    return SignalFormatterConfig.class;
  }
}
