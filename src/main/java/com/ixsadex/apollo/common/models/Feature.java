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
  public Map<String, Object> params = new LinkedHashMap<>();
}
