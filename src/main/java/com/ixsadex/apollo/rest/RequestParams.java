package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * The query parameters of a request, injected into resource methods with {@code @Context}.
 */
public class RequestParams extends MultivaluedHashMap<String, String> {

  public RequestParams() {
  }

  public RequestParams(MultivaluedMap<String, String> params) {
    super(params);
  }

  /**
   * The default is used only when there is no first value. An empty string is returned as it is.
   */
  public String getFirst(String key, String defaultValue) {
    String value = getFirst(key);
    return value != null ? value : defaultValue;
  }
}
