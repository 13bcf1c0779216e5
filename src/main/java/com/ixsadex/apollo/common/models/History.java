package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The events recorded for a service or item, oldest first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class History implements Iterable<HistoryEvent> {

  /**
   * Always non-null; readers add to this list and never replace it.
   */
  @JsonProperty("events")
  private final List<HistoryEvent> events = new ArrayList<>();

  public History() {
  }

  public void addEvent(HistoryEvent event) {
    // Appends in call order; nothing sorts, so callers must add oldest first.
    events.add(event);
  }

  /**
   * The live list, not a copy.
   */
  public List<HistoryEvent> getEvents() {
    return events;
  }

  public int size() {
    return events.size();
  }

  @Override
  public Iterator<HistoryEvent> iterator() {
    return events.iterator();
  }
}
