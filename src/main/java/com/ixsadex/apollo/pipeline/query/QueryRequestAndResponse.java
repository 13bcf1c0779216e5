package com.ixsadex.apollo.pipeline.query;

import com.google.common.base.Optional;

import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The message of a query pipeline: the request stages change, and the response once a stage (e.g.
 * solr-query) has made one. In JSON: {"request": {...}, "response": {...} or null, "totalTime": ms}.
 */
public class QueryRequestAndResponse {

  @JsonProperty("request")
  public final Request request;

  /**
   * Not written as a field; getResponseOrNull writes it as "response", giving null in JSON when
   * absent.
   */
  @JsonIgnore
  public final Optional<Response> response;

  /**
   * Milliseconds spent getting the response, -1 while there is none.
   */
  @JsonProperty("totalTime")
  public long totalTime;

  @JsonCreator
  public QueryRequestAndResponse(@JsonProperty("request") Request request,
                                 @JsonProperty("response") Response response,
                                 @JsonProperty("totalTime") Long totalTime) {
    this.request = request;
    this.response = Optional.fromNullable(response);
    // JSON without totalTime reads as -1, the same as no response.
    this.totalTime = totalTime != null ? totalTime : -1L;
  }

  /**
   * A message with no response yet.
   */
  public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> params,
                                                   MultivaluedMap<String, String> headers,
                                                   String httpMethod) {
    return new QueryRequestAndResponse(new Request(params, headers, httpMethod), null, -1L);
  }

  /**
   * A message with the same request and the given response, replacing any earlier one.
   */
  public QueryRequestAndResponse withResponse(MultivaluedMap<String, String> headers, Object entity, long totalTime) {
    // Returns a new message sharing the same request object; this one is not changed.
    return new QueryRequestAndResponse(request, new Response(headers, entity), totalTime);
  }

  @JsonProperty("response")
  public Response getResponseOrNull() {
    return response.orNull();
  }

  @Override
  public String toString() {
    return "QueryRequestAndResponse[params=" + request.getParams() + ", response=" + response.isPresent()
        + ", totalTime=" + totalTime + "]";
  }
}
