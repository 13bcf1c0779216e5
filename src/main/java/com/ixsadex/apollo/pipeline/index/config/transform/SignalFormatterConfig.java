/*
 * Holds the settings of the signal formatter stage, read from JSON through the constructor and
 * written back through the annotated getters. Every field is stored as given, so an absent
 * property stays null. Only getNormalizeQuery turns null into a value. The schema defaults for
 * flag and locale are not filled in by this class.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Configuration of the stage that turns posted signal events (click, query, ...) into signal
 * documents.
 */
@JsonTypeName("signal-formatter")
@Schema(type = "signal-formatter",
        title = "Signal Formatter",
        description = "Turns signal events into signal documents: Solr timestamp, normalized query, " +
            "canonical filter queries, default flag")
public class SignalFormatterConfig extends StageConfig {

  /**
   * Kept as a Boolean so that an unset property can be told apart from an explicit false.
   */
  @SchemaProperty(title = "Normalize query",
                  description = "Trim and lower-case the query and collapse its whitespace; the original is kept in query_orig_s",
                  defaultValue = "true")
  private final Boolean normalizeQuery;

  /**
   * Null when not set; the getter returns it unchanged.
   */
  @SchemaProperty(title = "Time zone",
                  description = "Zone of the local time text in tz_timestamp_txt, e.g. America/New_York; without one the event's own offset is kept",
                  hints = "advanced")
  private final String timeZone;

  @SchemaProperty(title = "Default flag",
                  description = "Flag given to signals that carry none",
                  defaultValue = "general")
  private final String flag;

  @SchemaProperty(title = "Locale",
                  description = "Language tag used to lower-case queries",
                  defaultValue = "en-US",
                  hints = "advanced")
  private final String locale;

  /**
   * Jackson calls this with null for every property missing from the JSON.
   */
  @JsonCreator
  public SignalFormatterConfig(@JsonProperty("id") String id,
                               @JsonProperty("normalizeQuery") Boolean normalizeQuery,
                               @JsonProperty("timeZone") String timeZone,
                               @JsonProperty("flag") String flag,
                               @JsonProperty("locale") String locale) {
    super(id);
    this.normalizeQuery = normalizeQuery;
    this.timeZone = timeZone;
    this.flag = flag;
    this.locale = locale;
  }

  /**
   * Null (not set) counts as true.
   */
  @JsonProperty("normalizeQuery")
  public boolean getNormalizeQuery() {
    // Because the getter returns a primitive, serializing an unset value writes true, not null.
    // For example, an absent property reads as true, while "normalizeQuery": false reads as false.
    return normalizeQuery == null || normalizeQuery;
  }

  @JsonProperty("timeZone")
  public String getTimeZone() {
    return timeZone;
  }

  @JsonProperty("flag")
  public String getFlag() {
    // Returns null when unset; the schema default "general" is not applied here.
    return flag;
  }

  @JsonProperty("locale")
  public String getLocale() {
    // Returns null when unset; the schema default "en-US" is not applied here.
    return locale;
  }
}
