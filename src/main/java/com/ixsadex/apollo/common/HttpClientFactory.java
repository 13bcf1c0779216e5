/*
 * Builds Apache HttpClient instances whose request execution and connection pool report to a
 * metrics registry. createHttpClient reads timeouts from the configuration, or from system
 * properties and environment variables when none is given. It pairs a default request config with
 * a pool from createConnectionManager. That method is synchronized and retries construction under
 * a name with a random suffix when it fails, then applies pool size limits from the same
 * configuration.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.httpclient.HttpClientMetricNameStrategies;
import com.codahale.metrics.httpclient.InstrumentedHttpRequestExecutor;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.configuration.Configuration;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for an Apache HttpClient that uses instrumented metrics.
 */
public class HttpClientFactory {

  private static final Logger log = LoggerFactory.getLogger(HttpClientFactory.class);

  public static final String READ_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.httpclient.readTimeoutMillis";

  public static final String CONNECT_TIMEOUT_MILLIS_PROPERTY = "com.ixsadex.httpclient.connectTimeoutMillis";

  public static final String DEFAULT_MAX_PER_ROUTE_PROPERTY = "com.ixsadex.httpclient.defaultMaxPerRoute";

  public static final String MAX_TOTAL_CONNECTIONS_PROPERTY = "com.ixsadex.httpclient.maxTotalConnections";

  /**
   * Returns the builder rather than a built client, so callers can add settings before building.
   * Request metrics are named by client name plus the URL without its query and the method.
   */
  public static HttpClientBuilder createHttpClient(String clientName, MetricRegistry metricRegistry, @Nullable Configuration configuration) {
    if (configuration == null) configuration = JerseyClientFactory.getDefaultConfiguration();

    InstrumentedHttpClientConnectionManager connectionManager = createConnectionManager(clientName, metricRegistry, configuration);

    HttpClientBuilder builder = HttpClientBuilder.create()
      .setRequestExecutor(new InstrumentedHttpRequestExecutor(metricRegistry, HttpClientMetricNameStrategies.QUERYLESS_URL_AND_METHOD, clientName));

    // Defaults are 300000 ms (5 minutes) for reads and 30000 ms (30 seconds) for connecting; the
    // connect value also bounds the wait for a pooled connection.
    int readTimeoutMS = configuration.getInteger(READ_TIMEOUT_MILLIS_PROPERTY, 300000); // milliseconds
    int connectTimeoutMS = configuration.getInteger(CONNECT_TIMEOUT_MILLIS_PROPERTY, 30000); // milliseconds

    RequestConfig defaultRequestConfig = RequestConfig.custom()
      .setCookieSpec(CookieSpecs.STANDARD)
      .setExpectContinueEnabled(true)
      .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.DIGEST, AuthSchemes.NTLM, AuthSchemes.BASIC))
      .setSocketTimeout(readTimeoutMS)
      .setConnectTimeout(connectTimeoutMS)
      .setConnectionRequestTimeout(connectTimeoutMS)
      .build();
    builder.setDefaultRequestConfig(defaultRequestConfig);

    builder.setConnectionManager(connectionManager);
    return builder;
  }

  /**
   * Thin wrapper; the returned service runs requests from the given client on the given executor.
   */
  public static FutureRequestExecutionService createFutureRequestExecutionService(HttpClient client, ExecutorService executorService) {
    return new FutureRequestExecutionService(client, executorService);
  }

  /**
   * It looks like connection managers don't allow duplicate names,
   * so make sure there aren't any, unless intentionally multiple
   */
  public static synchronized InstrumentedHttpClientConnectionManager createConnectionManager(@Nullable String clientName,
                                                                                     MetricRegistry metricRegistry,
                                                                                     Configuration configuration) {
    InstrumentedHttpClientConnectionManager newConnMgr = null;
    boolean success = false;
    int attempts = 0;
    // At most three constructions are tried and a failure on the third is rethrown, so newConnMgr
    // is non-null after the loop.
    while (!success && attempts < 3) {
      try {
        newConnMgr = new InstrumentedHttpClientConnectionManager(metricRegistry, clientName);
        success = true;
      } catch (Exception e) {

        if (attempts == 2) throw e;

        log.info("Error creating connection manager. We will change our client name and retry: ", e);

        // Keep looking for a unique name
        if (clientName == null) {
          clientName = "duplicate";
        }

        // A random UUID string has 36 characters, so substring(30) keeps the last six; for
        // example, client "search" becomes "search_3f9a1c". Suffixes pile up across retries, and a
        // null name starts from "duplicate".
        clientName += "_" + UUID.randomUUID().toString().substring(30);
        ++attempts;
      }

    }

    // Pool limits default to 100 connections per route and 1000 in total.
    newConnMgr.setDefaultMaxPerRoute(configuration.getInteger(DEFAULT_MAX_PER_ROUTE_PROPERTY, 100));
    newConnMgr.setMaxTotal(configuration.getInteger(MAX_TOTAL_CONNECTIONS_PROPERTY, 1000));

    // milliseconds
    newConnMgr.setValidateAfterInactivity(10000);

    return newConnMgr;
  }

  /**
   * Subclass of the metrics library's pooled connection manager that keeps the name it was given.
   * It is built with the library's default socket factory registry and the system DNS resolver.
   */
  protected static class InstrumentedHttpClientConnectionManager extends com.codahale.metrics.httpclient.InstrumentedHttpClientConnectionManager {

    protected final String name;

    /**
     * Constructor which takes in a {@link MetricRegistry} and name.
     *
     * @param metricRegistry The registry for your service.
     * @param name           The name of this connection manager.
     */
    public InstrumentedHttpClientConnectionManager(MetricRegistry metricRegistry, String name) {
      super(metricRegistry, getDefaultRegistry(), null, null, SystemDefaultDnsResolver.INSTANCE, -1, TimeUnit.MILLISECONDS, name);
      this.name = name;
    }
  }

}
