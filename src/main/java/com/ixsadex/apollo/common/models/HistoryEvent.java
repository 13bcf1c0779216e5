package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.error.RESTError;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One entry in the history of a service or item: when it started and ended, who recorded it
 * (source), what happened (type), how it went (status, e.g. "ok" or "error"), free-form details and
 * the error, if any. The fields are set after construction as the event completes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEvent {
  public Date start;
  public Date end;
  public String source;
  public String type;
  public String status;
  public Map<String, Object> details;
  /**
   * Null when the event did not fail.
   */
  public RESTError error;

  /**
   * Every property is optional; any missing from the JSON is passed in as null.
   */
  @JsonCreator
  public HistoryEvent(@JsonProperty("start") Date start,
                      @JsonProperty("end") Date end,
                      @JsonProperty("source") String source,
                      @JsonProperty("type") String type,
                      @JsonProperty("status") String status,
                      @JsonProperty("details") Map<String, Object> details,
                      @JsonProperty("error") RESTError error) {
    this.start = start;
    this.end = end;
    this.source = source;
    this.type = type;
    this.status = status;
    this.details = details;
    this.error = error;
  }

  /**
   * Adds one entry to details, creating the map when there is none yet.
   */
  public void addDetail(String key, Object value) {
    if (details == null) {
      // A HashMap, so details come back in no fixed order.
      details = new HashMap<>();
    }
    details.put(key, value);
  }

  @Override
  public String toString() {
    return "HistoryEvent [start=" + start + ", end=" + end + ", source=" + source + ", type=" + type
        + ", status=" + status + ", details=" + details + ", error=" + error + "]";
  }
}
