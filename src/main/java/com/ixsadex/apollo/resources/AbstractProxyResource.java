/*
 * Forwards HTTP requests to another base URL through the shared Jersey client and turns the reply
 * into a JAX-RS Response. Each verb method first builds the outgoing request with
 * buildProxyRequest, which copies the query parameters, path, every request header and an optional
 * body. It then sends the request with its verb and hands the ClientResponse to
 * clientResponseToResponse, which copies the status, headers and body stream back. The caller
 * supplies the base URL, path, headers and parameters; the client comes from construction.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProxyResource extends CuratorRegisteredResource {
  private static final Logger log = LoggerFactory.getLogger(AbstractProxyResource.class);

  private final ClientComponent client;

  protected AbstractProxyResource(final CuratorServiceRegistryComponent serviceRegistry, final HistoryStore historyStore, final ConfigurationComponent config,
                                  final ClientComponent client, final ServletContext context) throws Exception {
    super(serviceRegistry, historyStore, config, context);
    this.client = client;
  }

  /**
   * The bodiless verbs (HEAD, GET, OPTIONS, DELETE) pass an absent entity, so no body is attached.
   */
  public Response proxyHeadRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                   final RequestParams params) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    final ClientResponse response = builder.head();
    return clientResponseToResponse(response);
  }

  public Response proxyGetRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                  final RequestParams params) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    final ClientResponse response = builder.get(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyOptionsRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                   final RequestParams params) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    final ClientResponse response = builder.options(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  /**
   * PUT and POST wrap the entity with Guava's Optional.of, which rejects null, so these two need a
   * non-null stream.
   */
  public Response proxyPutRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                  final RequestParams params, final InputStream entity) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.of(entity));
    final ClientResponse response = builder.put(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyPostRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                   final RequestParams params, final InputStream entity) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.of(entity));
    final ClientResponse response = builder.post(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  public Response proxyDeleteRequest(final String baseUrl, final String path, final HttpHeaders headers,
                                     final RequestParams params) throws Exception {
    final WebResource.Builder builder = buildProxyRequest(client, baseUrl, path, headers, params, Optional.<InputStream>absent());
    final ClientResponse response = builder.delete(ClientResponse.class);
    return clientResponseToResponse(response);
  }

  /**
   * Query parameters are set on the resource before the path is appended, and all incoming request
   * headers are copied unchanged onto the builder.
   */
  public static WebResource.Builder buildProxyRequest(final ClientComponent client, final String baseUrl, final String path,
                                                      final HttpHeaders headers, final RequestParams queryParams,
                                                      final Optional<InputStream> entity) throws IOException {
    WebResource.Builder builder = client.getJerseyClient()
                                        .resource(baseUrl)
                                        .queryParams((MultivaluedMap) queryParams)
                                        .path(path)
                                        .getRequestBuilder();
    // Each value is added separately, so a header with two values is sent twice rather than
    // joined.
    for (final String key : headers.getRequestHeaders().keySet()) {
      for (final String value : headers.getRequestHeader(key)) {
        builder = builder.header(key, value);
      }
    }
    // The whole body is read into memory here, consuming the stream. The UTF-8 decode for logging
    // happens only when trace is on, so it costs nothing otherwise.
    if (entity.isPresent()) {
      final byte[] body = IOUtils.toByteArray(entity.get());
      if (log.isTraceEnabled()) {
        log.trace("proxying body: {}", new String(body, Charset.forName("UTF-8")));
      }
      builder = builder.entity(body);
    }
    return builder;
  }

  /**
   * Copies the status and every header value. The body is passed on as the still-open input
   * stream, so the JAX-RS runtime reads and writes it after this method returns.
   */
  public static Response clientResponseToResponse(final ClientResponse r) {
    final Response.ResponseBuilder rb = Response.status(r.getStatus());
    for (final Map.Entry<String, List<String>> entry : r.getHeaders().entrySet()) {
      for (final String value : entry.getValue()) {
        rb.header(entry.getKey(), value);
      }
    }
    rb.entity(r.getEntityInputStream());
    return rb.build();
  }
}
