/*
 * Holds an HTTP status and an ErrorType in a throwable that Jackson can write as a JSON error body
 * and read back. The constructors fix the status and error type, and the annotated getters define
 * the JSON fields; create rebuilds an instance from those same fields. toResponse turns the error
 * into a JAX-RS response with itself as the entity, adding any headers that callers put into the
 * map from getHeaders beforehand.
 */
package com.ixsadex.apollo.common.error;

import com.ixsadex.apollo.rest.StatusHelper;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an exception to be thrown and mapped to HTTP JSON results.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RESTError extends Throwable {
  private static final Logger LOG = LoggerFactory.getLogger(RESTError.class);

  private static final long serialVersionUID = 1L;

  @JsonIgnore public final Response.StatusType httpStatus;
  @JsonIgnore public final ErrorType errorType;
  /**
   * Mutable and returned as-is by getHeaders, so headers added there before toResponse end up on
   * the response; the map also takes part in equals and hashCode.
   */
  @JsonIgnore private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

  public RESTError(Response.StatusType httpStatus, ErrorType errorType) {
    // The error type's message also becomes the throwable message, which is what the details
    // property reports for this constructor.
    super(errorType.message);
    // Sets the cause to null explicitly, so any later initCause call on this instance throws
    // IllegalStateException instead of attaching a cause.
    this.initCause(null);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }
  public RESTError(Response.StatusType httpStatus, ErrorType errorType, Throwable cause) {
    // With only a cause, the throwable message becomes the cause's toString, or null when the
    // cause is null.
    super(cause);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String details) {
    super(details);
    this.initCause(null);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }
  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String details, Throwable cause) {
    super(details, cause);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  /**
   * Jackson uses this factory for deserialization and it always calls the details-and-cause
   * constructor, so the message read back is the details value; written fields such as
   * httpStatusMessage and class are dropped as unknown.
   */
  @JsonCreator
  public static RESTError create(@JsonProperty("httpStatusCode") int httpStatusCode,
                                 @JsonProperty("error") String error,
                                 @JsonProperty("message") String message,
                                 @JsonProperty("details") String details,
                                 @JsonProperty("cause") Throwable cause)
  {
    Response.StatusType httpStatus = StatusHelper.fromStatusCode(httpStatusCode);
    ErrorType errorType = ErrorType.valueOf(error, message);
    return new RESTError(httpStatus, errorType, details, cause);
  }

  @JsonIgnore
  public MultivaluedMap<String,Object> getHeaders() {
    return headers;
  }

  @JsonProperty("httpStatusCode")
  public int getHttpStatus() {
    return httpStatus.getStatusCode();
  }

  @JsonProperty("httpStatusMessage")
  public String getHttpStatusMessage() {
    return httpStatus.getReasonPhrase();
  }

  @JsonProperty("error")
  public String getError() {
    // Formats the component followed by the code padded to four digits, e.g. component AB with
    // code 42 gives AB-0042.
    return String.format("%s-%04d", errorType.component, errorType.code);
  }

  @JsonProperty("class")
  public String getExceptionClass() {
    // Null when no cause is attached, as with the status-and-type and details-only constructors.
    if (getCause() != null)
      return getCause().getClass().getCanonicalName();
    return null;
  }

  @JsonProperty("message")
  public String getErrorMessage() {
    return errorType.message;
  }

  @JsonProperty("details")
  @Override
  public String getMessage() {
    return super.getMessage();
  }

  public Response toResponse() {
    LOG.debug("We had an error", this);
    Response resp = Response.status(httpStatus)
        .entity(this)
        .type("application/json")
        .build();
    if (headers != null)
      resp.getMetadata().putAll(headers);
    return resp;
  }

  @Override
  public String toString() {
    return "Got a " + RESTError.class.getSimpleName()
        + "(status=" + this.httpStatus
        + ", code=" + this.getError()
        + ", message=" + this.getMessage()
        + ")";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only errorType, headers and httpStatus feed the hash, matching equals; message and cause do
    // not.
    result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
    result = prime * result + ((headers == null) ? 0 : headers.hashCode());
    result = prime * result + ((httpStatus == null) ? 0 : httpStatus.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RESTError other = (RESTError) obj;
    // Equality ignores details and cause, so two errors with the same status, type and headers
    // compare equal even when their messages differ.
    if (errorType == null) {
      if (other.errorType != null)
        return false;
    } else if (!errorType.equals(other.errorType))
      return false;
    if (headers == null) {
      if (other.headers != null)
        return false;
    } else if (!headers.equals(other.headers))
      return false;
    if (httpStatus == null) {
      if (other.httpStatus != null)
        return false;
    } else if (!httpStatus.equals(other.httpStatus))
      return false;
    return true;
  }
}
