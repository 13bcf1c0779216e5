package com.ixsadex.apollo.common.models;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A call to make: a service://, http(s):// or solr:// URI with its method, headers, query
 * parameters and entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallParams {
  public String uri;
  public CallMethod method;
  /**
   * Both maps start empty, never null, on a new instance. Each holds one value per name, so
   * repeated headers or parameters cannot be sent.
   */
  public Map<String, String> headers = new HashMap<>();
  public Map<String, String> queryParams = new HashMap<>();
  /**
   * Sent as the body; left null for calls without one.
   */
  public Object entity;

  @Override
  public String toString() {
    return method + " " + uri + " headers=" + headers + " queryParams=" + queryParams + " entity=" + entity;
  }
}
