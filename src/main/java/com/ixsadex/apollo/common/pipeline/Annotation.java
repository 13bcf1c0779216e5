/*
 * Holds one typed span of text as a mutable bean that Jackson fills through the no-argument
 * constructor and the setters, ignoring unknown properties. features stays null until addFeatures
 * is first called or a map is passed in.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Marks a span [start, end] of a field's text as an entity of a type, with optional features.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Annotation {
  private String type;
  private long start;
  private long end;
  private Map<String, String> features;

  public Annotation() {
  }

  public Annotation(String type, long start, long end, Map<String, String> features) {
    this.type = type;
    this.start = start;
    this.end = end;
    this.features = features;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getStart() {
    return start;
  }

  public void setStart(long start) {
    this.start = start;
  }

  public long getEnd() {
    return end;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  public Map<String, String> getFeatures() {
    return features;
  }

  public void addFeatures(Map<String, String> more) {
    // Creates the map only on first use; a map passed to the constructor is kept as is, so
    // features added later go into that same map.
    if (features == null) {
      features = new HashMap<>();
    }
    features.putAll(more);
  }

  @Override
  public String toString() {
    // Gives e.g. "PERSON[0,5]{role=author}"; with no features nothing follows the span.
    return type + "[" + start + "," + end + "]" + (features != null ? features : "");
  }
}
