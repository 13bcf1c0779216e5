package com.ixsadex.apollo.solr;

import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Helpers shared by the Solr clients: query escaping, URL building and JSON calls.
 */
public class Utils {

  /**
   * Reads Solr's JSON answers; properties the models don't declare are skipped.
   */
  public static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private Utils() {
  }

  /**
   * Escapes a value for use inside a single-quoted local param, e.g. {!field f='x' v='...'}:
   * backslashes and single quotes get a backslash.
   */
  public static String escapeLocalParamChars(String value) {
    // Backslashes are escaped first so the backslashes added for quotes are not doubled. Example:
    // a'b\ becomes a\'b\\.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * Joins a base URL and a path and appends the URL-encoded parameters, given as name/value pairs.
   */
  public static String url(String baseUrl, String path, String... params) {
    MultivaluedMap<String, String> map = new MultivaluedHashMap<>();
    // Pairs are read two at a time; an odd number of arguments throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) {
      map.add(params[i], params[i + 1]);
    }
    return url(baseUrl, path, map);
  }

  /**
   * The query string is encoded here rather than by a JAX-RS UriBuilder, which would read values
   * such as "{!field f=x}" as URI templates.
   */
  public static String url(String baseUrl, String path, MultivaluedMap<String, String> params) {
    StringBuilder url = new StringBuilder(baseUrl.replaceAll("/+$", ""));
    url.append('/').append(path.replaceAll("^/+", ""));
    char sep = '?';
    if (params != null) {
      for (Map.Entry<String, List<String>> param : params.entrySet()) {
        for (String value : param.getValue()) {
          // Every value of a repeated name gets its own pair, e.g. fq=a&fq=b. URLEncoder
          // form-encodes, so a space becomes '+'.
          url.append(sep).append(encode(param.getKey())).append('=').append(encode(value));
          sep = '&';
        }
      }
    }
    return url.toString();
  }

  private static String encode(String s) {
    try {
      // A null value is sent as an empty one, e.g. "q=".
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * GETs the URL and returns the body; a status other than 2xx is a SolrAPIException.
   */
  public static String get(Client client, Timer timer, String url) throws SolrAPIException {
    return call(client, timer, url, null);
  }

  /**
   * POSTs a JSON body to the URL and returns the answer's body.
   */
  public static String post(Client client, Timer timer, String url, String json) throws SolrAPIException {
    return call(client, timer, url, json);
  }

  private static String call(Client client, Timer timer, String url, String json) throws SolrAPIException {
    // The timer covers the whole call, including reading the body.
    Timer.Context time = timer.time();
    try {
      WebResource.Builder request = client.resource(URI.create(url)).accept(MediaType.APPLICATION_JSON_TYPE);
      ClientResponse response;
      if (json == null) {
        response = request.get(ClientResponse.class);
      } else {
        response = request.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json);
      }
      // Read before the status check so the exception can include Solr's error body.
      String body = response.getEntity(String.class);
      // Any status from 200 to 299 counts as success.
      if (response.getStatus() / 100 != 2) {
        throw new SolrAPIException("Solr answered " + response.getStatus() + " to " + url + ": " + body);
      }
      return body;
    } finally {
      time.stop();
    }
  }
}
