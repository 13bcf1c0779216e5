package com.ixsadex.connectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What went wrong with one job (or connector) of a bulk operation, e.g.
 * {"id": "ds1", "message": "Job did not end within 1000 ms"}.
 */
public class Error {

  private final String id;
  private final String message;

  /**
   * The constructor's property names match the getters', so JSON written from an Error reads back
   * into one.
   */
  @JsonCreator
  public Error(@JsonProperty("id") String id, @JsonProperty("message") String message) {
    this.id = id;
    this.message = message;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return "Error[id=" + id + ", message=" + message + "]";
  }
}
