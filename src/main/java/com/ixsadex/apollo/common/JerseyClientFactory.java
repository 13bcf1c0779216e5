/*
 * Builds JAX-RS clients on Jersey with timeouts, request timing metrics and the project's body
 * providers. config assembles a ClientConfig with fixed timeouts. Only when the configuration
 * turns it on does it add the Apache connector, with an instrumented pool from HttpClientFactory
 * and two header-fixing request filters. It then adds timing filters, JSON, XML, multipart and
 * pipeline document providers, optional wire logging and an optional provider loaded by
 * reflection. create passes the config to ClientBuilder and relaxes header checks on the result. A
 * null configuration falls back to system properties, then environment variables.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.rest.ObjectMapperJaxRsProvider;
import com.ixsadex.apollo.rest.providers.JSONResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.PipelineDocumentMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.RawResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.XMLResponseMessageBodyProvider;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.http.client.utils.URIBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.jackson1.Jackson1Feature;
import org.glassfish.jersey.media.multipart.Boundary;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JerseyClientFactory {

  private static final Logger log = LoggerFactory.getLogger(JerseyClientFactory.class);

  public static final String USE_HTTP_CLIENT_KEY = "com.ixsadex.apollo.client.useHttpClient";
  public static final String LOG_EVERYTHING_KEY = "com.ixsadex.apollo.client.log";

  /**
   * Request property key under which the timing filter stores the start time; the response filter
   * reads it back.
   */
  public static final String START_TIME_KEY = JerseyClientFactory.class.getName() + ".start";

  public static final String DEFAULT_NAME = "jersey";

  /**
   * Uses the default client name and registers no extra providers.
   */
  public static Client create(MetricRegistry metricRegistry, ObjectMapper mapper, @Nullable Configuration configuration) {
    ClientConfig clientConfig = config(metricRegistry, mapper, configuration);
    return create(clientConfig);
  }

  public static ClientConfig config(MetricRegistry metricRegistry, ObjectMapper mapper, @Nullable Configuration configuration) {
    return config(DEFAULT_NAME, metricRegistry, mapper, configuration);
  }

  public static ClientConfig config(String name, MetricRegistry metricRegistry, ObjectMapper mapper, @Nullable Configuration configuration) {
    if (configuration == null) configuration = getDefaultConfiguration();

    ClientConfig clientConfig = new ClientConfig();
    // These values are fixed at 60 s connect, 5 min read and 100 async threads, whatever the
    // configuration holds; the configuration only switches the connector and logging and sets the
    // pool sizes.
    clientConfig.property(ClientProperties.CONNECT_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(60));
    clientConfig.property(ClientProperties.READ_TIMEOUT, (int) TimeUnit.MINUTES.toMillis(5));
    clientConfig.property(ClientProperties.ASYNC_THREADPOOL_SIZE, 100);

    if (useHttpClient(configuration)) {
      // Connection manager
      clientConfig.property("jersey.config.apache.client.connectionManager", HttpClientFactory.createConnectionManager(name, metricRegistry, configuration));

      ApacheConnectorProvider connector = new ApacheConnectorProvider();
      clientConfig.connectorProvider(connector);

      clientConfig.register(new ClientRequestFilter() {
        // Jersey seems to combine all of the Content-Length headers (with comma)
        // and Apache HttpClient validates that it is an integer which fails in some cases
        // Since there should be no case that there are multiple Content-Length headers
        // anyway (and it'd be a problem if there were) I think we can just rename the header
        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
          // remove returns null when no Content-Length was set, and an empty list adds nothing, so
          // requests without the header pass through unchanged.
          List<Object> orig = requestContext.getHeaders().remove(HttpHeaders.CONTENT_LENGTH);
          if (orig != null && !orig.isEmpty()) requestContext.getHeaders().addAll("Length", orig);
        }
      });
      clientConfig.register(new ClientRequestFilter() {
        @Override
        public void filter(ClientRequestContext requestContext) throws IOException {
          // Jersey and Apache httpclient don't get along: the multipart boundary has to be added here
          if (requestContext.getMediaType() != null
            && requestContext.getMediaType().getType() != null
            && requestContext.getMediaType().getType().equalsIgnoreCase("multipart")) {
            // addBoundary gives back the same instance when there is nothing to add, so the
            // reference check rewrites Content-Type only when a boundary was added.
            MediaType boundaryMediaType = Boundary.addBoundary(requestContext.getMediaType());
            if (boundaryMediaType != requestContext.getMediaType())
              requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, boundaryMediaType.toString());

            // Default the MIME version to 1.0
            if (!requestContext.getHeaders().containsKey("MIME-Version"))
              requestContext.getHeaders().putSingle("MIME-Version", "1.0");
          }
        }
      });
    }

    // The timing filters are registered on every client, whichever connector is used.
    registerInstrumentationFilters(metricRegistry, clientConfig);

    clientConfig.register(Jackson1Feature.class);
    clientConfig.register(MultiPartFeature.class);

    clientConfig.register(ObjectMapperJaxRsProvider.class);
    PipelineDocumentMessageBodyProvider pipelineDocumentProvider = new PipelineDocumentMessageBodyProvider(mapper, metricRegistry);
    RawResponseMessageBodyProvider rawProvider = new RawResponseMessageBodyProvider();
    XMLResponseMessageBodyProvider xmlProvider = new XMLResponseMessageBodyProvider();
    JSONResponseMessageBodyProvider jsonProvider = new JSONResponseMessageBodyProvider();
    clientConfig.register(pipelineDocumentProvider);
    clientConfig.register(rawProvider);
    clientConfig.register(xmlProvider);
    clientConfig.register(jsonProvider);

    // Off by default; when on, the 20 limits how much of each entity body is logged.
    if (configuration.getBoolean(LOG_EVERYTHING_KEY,false)) {
      // Watch 'http' logger
      clientConfig.register(new LoggingFilter(java.util.logging.Logger.getLogger("http"), 20));
    }

    try {
      // Loads an optional provider by name. If the class is absent, the step is skipped silently.
      // If it is present but cannot be built with a MetricRegistry argument, config fails with a
      // RuntimeException.
      Class<?> clazz = Class.forName("com.ixsadex.apollo.rest.providers.SolrXMLDocumentEntityProvider");
      Constructor<?> constr = clazz.getConstructor(MetricRegistry.class);
      Object solrXmlProvider = constr.newInstance(metricRegistry);
      clientConfig.register(solrXmlProvider);
    } catch (ClassNotFoundException e) {
      // NO-OP
    } catch (Exception e) {
      throw new RuntimeException("Could not register SolrXMLDocumentEntityProvider", e);
    }

    return clientConfig;
  }

  private static void registerInstrumentationFilters(MetricRegistry metricRegistry, ClientConfig clientConfig) {

    clientConfig.register(new ClientRequestFilter() {
      @Override
      public void filter(ClientRequestContext requestContext) throws IOException {
        // Stores the start time from System.nanoTime, since only its difference to the response
        // time is used.
        requestContext.setProperty(START_TIME_KEY, System.nanoTime());
      }
    });

    clientConfig.register(new ClientResponseFilter() {
      @Override
      public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        Object startTimeObj = requestContext.getProperty(START_TIME_KEY);
        // Null when the start filter did not run for this request, and then nothing is recorded.
        if (startTimeObj != null) {
          long startTime = (long)startTimeObj;

          // Then remove query from URL ...
          try {
            // One timer per URL without its query string and per method. For a GET, the name joins
            // the JerseyClient class name, the URL and "get-requests" with dots. A URI the builder
            // cannot parse skips the timer and is only logged at debug level.
            Timer timer = metricRegistry.timer(MetricRegistry.name(JerseyClient.class, new URIBuilder(requestContext.getUri()).removeQuery().build().toString(), requestContext.getMethod().toLowerCase() + "-requests"));
            timer.update(System.nanoTime() - startTime, TimeUnit.NANOSECONDS);
          } catch (URISyntaxException e) {
            log.debug("Could not add timer to the request: " + e.toString());
          }
        }
      }
    });

  }

  private static boolean useHttpClient(Configuration configuration) {
    return configuration.getBoolean(USE_HTTP_CLIENT_KEY, false);
  }

  private static Client create(ClientConfig clientConfig) {
    Client client = ClientBuilder.newClient(clientConfig);

    // Sets a JVM-wide system property on every create call, so it affects all code in the process
    // that reads it, not only this client.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

    client.property("jersey.config.client.suppressHttpComplianceValidation", true);

    return client;
  }

  public static Client create(MetricRegistry metricRegistry, ObjectMapper mapper, @Nullable Configuration configuration, Object... providers) {
    return create(DEFAULT_NAME, metricRegistry, mapper, configuration, providers);
  }

  @VisibleForTesting
  public static Client create(String name, MetricRegistry metricRegistry, ObjectMapper mapper, @Nullable Configuration configuration, Object... providers) {
    ClientConfig clientConfig = config(name, metricRegistry, mapper, configuration);
    for (Object provider: providers) clientConfig.register(provider);
    return create(clientConfig);
  }

  /**
   * CompositeConfiguration answers from the first source that holds a key, so a system property
   * wins over an environment variable of the same name.
   */
  protected static Configuration getDefaultConfiguration() {
    // Use the system configuration and the environment configuration directly
    Collection<Configuration> col = new ArrayList<>(2);
    col.add(new SystemConfiguration());
    col.add(new EnvironmentConfiguration());
    return new CompositeConfiguration(col);
  }

}
