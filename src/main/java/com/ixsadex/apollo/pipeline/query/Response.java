package com.ixsadex.apollo.pipeline.query;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Headers are copied into a map this response owns and may be changed after construction.
 */
public class Response {
  public final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
  public final Object initialEntity;

  public Response(MultivaluedMap<String, String> headers, Object entity) {
    if (headers != null) {
      this.headers.putAll(headers);
    }
    this.initialEntity = entity;
  }

  /**
   * When built from JSON, initialEntity is always null.
   */
  @JsonCreator
  public static Response create(@JsonProperty("headers") MultivaluedHashMap headers) {
    return new Response(headers, null);
  }
}
