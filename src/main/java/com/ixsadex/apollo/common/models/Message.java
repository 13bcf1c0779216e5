/*
 * Carries one outgoing message, built by Jackson through the annotated constructor, and JSON
 * properties it does not know are ignored. The constructor copies the recipient collection and the
 * params map, so later changes to the caller's collections do not reach the message. A missing
 * "to" or "params" becomes an empty collection, so neither getter returns null. All fields are
 * final, so a message's settings are fixed once it is built.
 */
package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A message to send through the message service of its type ("log", "smtp", "slack"), now or, with
 * a schedule, later. params are settings of the service for this message (e.g. "level" for log).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
  private final String id;
  private final String type;
  private final List<String> to;
  private final String from;
  private final String subject;
  private final String body;
  private final Schedule schedule;
  private final Map<String, Object> params;

  @JsonCreator
  public Message(@JsonProperty("id") String id,
                 @JsonProperty("type") String type,
                 @JsonProperty("to") Collection<String> to,
                 @JsonProperty("from") String from,
                 @JsonProperty("subject") String subject,
                 @JsonProperty("body") String body,
                 @JsonProperty("schedule") Schedule schedule,
                 @JsonProperty("params") Map<String, ?> params) {
    this.id = id;
    this.type = type;
    // The list returned by getTo is this copy itself, so a caller can still change it; when "to"
    // was null it is the shared empty list, which rejects any change.
    this.to = to != null ? new ArrayList<>(to) : Collections.<String>emptyList();
    this.from = from;
    this.subject = subject;
    this.body = body;
    this.schedule = schedule;
    // Copied into a HashMap, so the key order of the given map is not kept; a null map becomes the
    // immutable empty map.
    this.params = params != null ? new HashMap<String, Object>(params) : Collections.<String, Object>emptyMap();
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("to")
  public List<String> getTo() {
    return to;
  }

  @JsonProperty("from")
  public String getFrom() {
    return from;
  }

  @JsonProperty("subject")
  public String getSubject() {
    return subject;
  }

  @JsonProperty("body")
  public String getBody() {
    return body;
  }

  @JsonProperty("schedule")
  public Schedule getSchedule() {
    return schedule;
  }

  @JsonProperty("params")
  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public String toString() {
    // Body, schedule and params are left out of the text.
    return "Message[id=" + id + ", type=" + type + ", to=" + to + ", from=" + from + ", subject=" + subject + "]";
  }
}
