/*
 * Maps integer HTTP codes to Response.StatusType values. fromStatusCode prefers the JAX-RS enum
 * constant. For codes the enum lacks, it builds an OtherStatus whose reason phrase comes from a
 * small table, or defaults to "HTTP <code>". getFamily classifies any code through JAX-RS by its
 * hundreds range.
 */
package com.ixsadex.apollo.rest;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * HTTP status codes as {@link Response.StatusType}, including the codes
 * {@link Response.Status} lacks.
 */
public class StatusHelper {

  /**
   * These are existing enum constants exposed under StatusType, so callers can use them alongside
   * the non-enum statuses.
   */
  public static final Response.StatusType LENGTH_REQUIRED = Response.Status.LENGTH_REQUIRED;
  public static final Response.StatusType REQUEST_ENTITY_TOO_LARGE = Response.Status.REQUEST_ENTITY_TOO_LARGE;

  /**
   * Holds reason phrases for codes outside Response.Status; it is filled once in the static block
   * and only read afterwards.
   */
  private static final Map<Integer, String> OTHER_REASONS = new HashMap<>();
  static {
    OTHER_REASONS.put(100, "Continue");
    OTHER_REASONS.put(101, "Switching Protocols");
    OTHER_REASONS.put(102, "Processing");
    OTHER_REASONS.put(203, "Non-Authoritative Information");
    OTHER_REASONS.put(207, "Multi-Status");
    OTHER_REASONS.put(300, "Multiple Choices");
    OTHER_REASONS.put(308, "Permanent Redirect");
    OTHER_REASONS.put(418, "I'm a teapot");
    OTHER_REASONS.put(422, "Unprocessable Entity");
    OTHER_REASONS.put(423, "Locked");
    OTHER_REASONS.put(424, "Failed Dependency");
    OTHER_REASONS.put(428, "Precondition Required");
    OTHER_REASONS.put(429, "Too Many Requests");
    OTHER_REASONS.put(431, "Request Header Fields Too Large");
    OTHER_REASONS.put(507, "Insufficient Storage");
    OTHER_REASONS.put(511, "Network Authentication Required");
  }

  private StatusHelper() {
  }

  /**
   * The {@link Response.Status} constant for the code when there is one, otherwise a status
   * equal to any other of the same code.
   */
  public static Response.StatusType fromStatusCode(int statusCode) {
    // The enum lookup yields null for a code it lacks. For example, 422 then gets its phrase from
    // the table, while 599 is in neither and is named "HTTP 599".
    Response.Status status = Response.Status.fromStatusCode(statusCode);
    if (status != null) {
      return status;
    }
    String reason = OTHER_REASONS.get(statusCode);
    return new OtherStatus(statusCode, reason != null ? reason : "HTTP " + statusCode);
  }

  public static Response.Status.Family getFamily(int statusCode) {
    return Response.Status.Family.familyOf(statusCode);
  }

  private static final class OtherStatus implements Response.StatusType {
    private final int code;
    private final String reason;

    OtherStatus(int code, String reason) {
      this.code = code;
      this.reason = reason;
    }

    @Override
    public int getStatusCode() {
      return code;
    }

    @Override
    public Response.Status.Family getFamily() {
      return Response.Status.Family.familyOf(code);
    }

    @Override
    public String getReasonPhrase() {
      return reason;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality and hash use only the code, so two instances for 422 are equal whatever their
      // reason text. An OtherStatus never equals a Response.Status constant.
      return obj instanceof OtherStatus && ((OtherStatus) obj).code == code;
    }

    @Override
    public int hashCode() {
      return code;
    }

    @Override
    public String toString() {
      return reason;
    }
  }
}
