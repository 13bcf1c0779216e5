package com.ixsadex.apollo.pipeline.query;

import com.ixsadex.apollo.solr.response.AppendableResponse;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Headers are copied into a map this response owns and may be changed after construction.
 */
public class Response {
  public final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
  @JsonIgnore
  public final Object initialEntity;

  public Response(MultivaluedMap<String, String> headers, Object entity) {
    if (headers != null) {
      this.headers.putAll(headers);
    }
    this.initialEntity = entity;
  }

  /**
   * In JSON the entity is its text when it is a JSON or XML answer; other entities (e.g. a raw
   * answer, readable only once) are left out.
   */
  @JsonProperty("entity")
  public String getEntityText() {
    return initialEntity instanceof AppendableResponse ? initialEntity.toString() : null;
  }

  /**
   * When built from JSON, initialEntity is always null.
   */
  @JsonCreator
  public static Response create(@JsonProperty("headers") MultivaluedHashMap headers) {
    return new Response(headers, null);
  }
}
