/*
 * Sends GET and POST requests to one Solr node through a JAX-RS client and times each one with a
 * shared "requests" timer. Unless the caller asks for error answers back, any non-2xx answer
 * becomes a SolrAPIException. Both request methods build the call in request(), which joins the
 * base URL, relative path and parameters and adds headers, then pass the answer through check().
 * doSearch builds parameters from a SearchRequest, forces JSON output, goes through the GET path
 * and maps the body onto SearchResponse. SearchResponse and FacetCountsCollection keep the
 * sections they don't name, and FacetCountsCollection pairs up Solr's flat facet lists.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.solr.Utils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Requests to a collection's request handlers (select and others) on one Solr node, through a
 * JAX-RS client.
 */
public class SearchAPI {
  private final Client client;
  private final Timer timer;
  private final String baseUrl;

  public SearchAPI(Client client, MetricRegistry metrics, String baseUrl) {
    this.client = client;
    // MetricRegistry.timer returns the timer already registered under this name, or creates it, so
    // every SearchAPI built on the same registry adds to one timer.
    this.timer = metrics.timer(MetricRegistry.name(SearchAPI.class, "requests"));
    this.baseUrl = baseUrl;
  }

  /**
   * Runs the request with wt=json and reads the answer.
   */
  public SearchResponse doSearch(SearchRequest request) throws SolrAPIException, IOException {
    RequestParams params = request.getParams();
    // getParams builds a fresh RequestParams on each call, so forcing wt here leaves the
    // SearchRequest's own maps unchanged.
    params.putSingle("wt", "json");
    // No extra headers and no returnErrors, so an error status throws SolrAPIException before the
    // body is parsed.
    Response response = doGetRequestFullResponse(request.getUrl(), params, null);
    return Utils.MAPPER.readValue(response.readEntity(String.class), SearchResponse.class);
  }

  public Response doGetRequestFullResponse(String url, RequestParams params, MultivaluedMap<String, String> headers)
      throws SolrAPIException {
    return doGetRequestFullResponse(url, params, headers, false);
  }

  /**
   * GETs url (relative to the node, e.g. "collection1/select") and returns Solr's answer unread.
   * With returnErrors an error status is returned like any other answer; without it, it is a
   * SolrAPIException.
   */
  public Response doGetRequestFullResponse(String url, RequestParams params, MultivaluedMap<String, String> headers,
                                           boolean returnErrors) throws SolrAPIException {
    // Timing starts before the URL is built and stops in finally, so calls that throw are counted
    // too.
    Timer.Context time = timer.time();
    try {
      return check(request(url, params, headers).get(), url, returnErrors);
    } finally {
      time.stop();
    }
  }

  public Response doPostRequestFullResponse(String url, RequestParams params, MultivaluedMap<String, String> headers,
                                            Entity<?> entity) throws SolrAPIException {
    return doPostRequestFullResponse(url, params, headers, entity, false);
  }

  /**
   * POSTs the entity, e.g. the parameters as a form, to url; errors as in doGetRequestFullResponse.
   */
  public Response doPostRequestFullResponse(String url, RequestParams params, MultivaluedMap<String, String> headers,
                                            Entity<?> entity, boolean returnErrors) throws SolrAPIException {
    Timer.Context time = timer.time();
    try {
      return check(request(url, params, headers).post(entity), url, returnErrors);
    } finally {
      time.stop();
    }
  }

  private Invocation.Builder request(String url, RequestParams params, MultivaluedMap<String, String> headers) {
    // URI.create throws IllegalArgumentException when the joined string is not a valid URI.
    Invocation.Builder request = client.target(URI.create(Utils.url(baseUrl, url, params))).request();
    // Null means no extra headers. header() adds rather than replaces, so a name with two values
    // is sent twice.
    if (headers != null) {
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
        for (String value : header.getValue()) {
          request.header(header.getKey(), value);
        }
      }
    }
    return request;
  }

  private static Response check(Response response, String url, boolean returnErrors) throws SolrAPIException {
    // Integer division keeps only the first digit: 204 / 100 = 2 passes, while 302 and 404 give 3
    // and 4 and throw. With returnErrors no status is checked at all.
    if (!returnErrors && response.getStatus() / 100 != 2) {
      // The body is read so that the exception carries Solr's error text. This consumes the entity
      // of a response that is then dropped.
      String body = response.readEntity(String.class);
      throw new SolrAPIException("Solr answered " + response.getStatus() + " to " + url + ": " + body);
    }
    return response;
  }

  /**
   * A query to a collection's request handler. Parameters in additionalParams replace those of the
   * same name, q included.
   */
  public static class SearchRequest {
    public String collection;
    public String q;
    public String requestHandler;
    /**
     * Each key gives one parameter and may have several values, e.g. fq twice.
     */
    public MultivaluedMap<String, String> additionalParams = new MultivaluedHashMap<>();

    public SearchRequest(String collection, String q, String requestHandler) {
      this.collection = collection;
      this.q = q;
      this.requestHandler = requestHandler;
    }

    public String getUrl() {
      // For example, collection "books" with handler "select" gives "books/select", with no
      // leading slash.
      return collection + "/" + requestHandler;
    }

    public RequestParams getParams() {
      RequestParams params = new RequestParams();
      // With a null q no q parameter is sent, so q can come from additionalParams alone.
      if (q != null) {
        params.putSingle("q", q);
      }
      for (Map.Entry<String, List<String>> param : additionalParams.entrySet()) {
        // Each key gets a new list, so later edits to the returned params do not reach
        // additionalParams.
        params.put(param.getKey(), new ArrayList<>(param.getValue()));
      }
      return params;
    }
  }

  /**
   * Solr's JSON answer to a query. Sections this model doesn't name (highlighting, grouped, ...)
   * are kept in other and written back unchanged.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public static class SearchResponse {
    public ResponseHeader responseHeader;
    /**
     * Inside SearchResponse this names the nested Response class below, not the JAX-RS Response
     * used by the outer methods.
     */
    public Response response;
    @JsonProperty("facet_counts")
    public FacetCountsCollection facetCounts;
    public Map<String, Object> fusionResponse;
    /**
     * The any-setter fills this with every JSON property that has no field here, and the
     * any-getter writes them back as top-level properties.
     */
    private final Map<String, Object> other = new HashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOther() {
      return other;
    }

    @JsonAnySetter
    public void setOther(String name, Object value) {
      other.put(name, value);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class ResponseHeader {
      public int status;
      @JsonProperty("QTime")
      public int qTime;
      public Map<String, Object> params;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class Response {
      public long numFound;
      public long start;
      /**
       * A Float, so when the answer has no score the field stays null and NON_NULL leaves it out
       * on output.
       */
      public Float maxScore;
      public List<Map<String, Object>> docs;
    }

    /**
     * The facet_counts section. Solr writes each facet's counts as a flat list of value, count,
     * value, count, ...
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class FacetCountsCollection {
      @JsonProperty("facet_fields")
      public Map<String, List<Object>> facetFields;
      @JsonProperty("facet_ranges")
      public Map<String, Map<String, Object>> facetRanges;
      private final Map<String, Object> other = new HashMap<>();

      @JsonAnyGetter
      public Map<String, Object> getOther() {
        return other;
      }

      @JsonAnySetter
      public void setOther(String name, Object value) {
        other.put(name, value);
      }

      /**
       * The counts of a field facet, or else of a range facet, on field; empty when there is
       * neither.
       */
      public List<FacetValue> getFacet(String field) {
        // Starts empty, so a field with no facet yields an empty list rather than null.
        List<?> counts = Collections.emptyList();
        // Field facets are checked first; a field that appears in both sections gives its
        // field-facet counts.
        if (facetFields != null && facetFields.get(field) != null) {
          counts = facetFields.get(field);
        } else if (facetRanges != null && facetRanges.get(field) != null) {
          // A range facet is a map whose "counts" entry holds the same flat value, count list.
          counts = (List<?>) facetRanges.get(field).get("counts");
        }
        List<FacetValue> res = new ArrayList<>();
        // The bound i + 1 < size stops at the last complete pair. For example, ["red", 3, "blue",
        // 1] gives (red, 3) and (blue, 1), and a fifth trailing element would be dropped.
        for (int i = 0; i + 1 < counts.size(); i += 2) {
          Object value = counts.get(i);
          // The value is turned into text, so numeric or date buckets become strings, and a null
          // value stays null. Any Number count is widened to long.
          res.add(new FacetValue(value == null ? null : value.toString(), ((Number) counts.get(i + 1)).longValue()));
        }
        return res;
      }

      public static class FacetValue {
        public String value;
        public long count;

        public FacetValue(String value, long count) {
          this.value = value;
          this.count = count;
        }
      }
    }
  }
}
