package com.ixsadex.apollo.common.models;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The definition of a collection feature: its name, its default parameters and the call made when
 * a collection's setting of it changes (the changed Feature is sent as the call's body).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureSpec {
  public String name;
  public Map<String, Object> params = new LinkedHashMap<>();
  /**
   * Null means no call is made when the feature changes.
   */
  public CallParams callback;

  public FeatureSpec() {
  }

  public FeatureSpec(String name) {
    this.name = name;
  }

  /**
   * The feature as a collection has it before it is set: disabled, with the default parameters.
   */
  public Feature newFeature(String collectionId) {
    // A shallow copy, so changing the new feature's params does not alter the spec's defaults.
    // Nested maps or lists are still shared.
    return new Feature(name, collectionId, false, new LinkedHashMap<>(params));
  }

  @Override
  public String toString() {
    return "FeatureSpec [name=" + name + ", params=" + params + ", callback=" + callback + "]";
  }
}
