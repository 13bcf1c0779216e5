/*
 * Plain JSON model of one feature's setting on one collection, keyed by name and collection id.
 */
package com.ixsadex.apollo.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A feature set on a collection (e.g. signals, searchLogs), with its parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {
  public String name;
  public String collectionId;
  public boolean enabled;
  /**
   * Starts as an empty insertion-ordered map, but the four-argument constructor stores the given
   * map as is, so a null argument leaves params null.
   */
  public Map<String, Object> params = new LinkedHashMap<>();

  public Feature() {
  }

  public Feature(String name, String collectionId, boolean enabled, Map<String, Object> params) {
    this.name = name;
    this.collectionId = collectionId;
    this.enabled = enabled;
    this.params = params;
  }

  @Override
  public String toString() {
    return "Feature [name=" + name + ", collectionId=" + collectionId + ", enabled=" + enabled + ", params=" + params + "]";
  }
}
