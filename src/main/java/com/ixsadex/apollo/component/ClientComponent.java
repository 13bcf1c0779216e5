package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.startup.events.ReadyEvent;
import com.netflix.config.ConfigurationManager;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.MultivaluedHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP clients of this process: proxies of the client interfaces (annotated with @ServiceName)
 * that call the services found in the service registry, picking instances round-robin, and a plain
 * Jersey client.
 */
@Singleton
public class ClientComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ClientComponent.class);

  private final MetricRegistry metricRegistry;
  private final EventBus eventBus;
  private final javax.ws.rs.client.Client resourceClient;
  private final ClientResourceFactory factory;
  private final Client jerseyClient;

  @Inject
  public ClientComponent(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper, EventBus eventBus) {
    this.metricRegistry = metricRegistry;
    this.eventBus = eventBus;

    final CuratorFramework framework = curator.get();
    // Used by the service proxies; close() closes it after the factory.
    resourceClient = JerseyClientFactory.create(metricRegistry, mapper, ConfigurationManager.getConfigInstance());
    // A namespace of "" reaches the factory as null, the same as having none.
    factory = new ClientResourceFactory(framework, Strings.emptyToNull(framework.getNamespace()),
        CuratorServiceRegistryComponent.BASE_PATH, new RoundRobinStrategy<ResourceDescriptor>(), resourceClient);

    final ClientConfig config = new DefaultClientConfig();
    // Plain calls use the same ObjectMapper settings as the rest of the application.
    config.getSingletons().add(new JacksonJsonProvider(mapper));
    // 60 s to connect and 5 min to read; Jersey expects int milliseconds, hence the casts (60000
    // and 300000).
    config.getProperties().put(ClientConfig.PROPERTY_CONNECT_TIMEOUT, (int) TimeUnit.SECONDS.toMillis(60));
    config.getProperties().put(ClientConfig.PROPERTY_READ_TIMEOUT, (int) TimeUnit.MINUTES.toMillis(5));
    jerseyClient = Client.create(config);
  }

  /**
   * Jersey client for plain HTTP calls (JSON through the application's ObjectMapper).
   */
  public Client getJerseyClient() {
    return jerseyClient;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  /**
   * A proxy of the client interface, absent while its service has no registered instance.
   */
  public <C> Optional<C> getResourceClient(Class<C> resourceInterface) {
    try {
      // Checked first so that a service without instances gives absent, not a proxy whose calls
      // fail.
      if (factory.getInstances(resourceInterface).isEmpty()) {
        return Optional.absent();
      }
      return Optional.of(factory.newResource(resourceInterface));
    } catch (Exception e) {
      LOG.debug("No client for " + resourceInterface.getName(), e);
      return Optional.absent();
    }
  }

  /**
   * One proxy per registered instance of the service, absent if it has none.
   */
  public <C> Optional<List<C>> getAllResourceClients(Class<C> resourceInterface) {
    try {
      List<C> clients = factory.newResources(resourceInterface, new MultivaluedHashMap<String, String>());
      // An empty list becomes absent, so callers have only one case to test.
      return clients.isEmpty() ? Optional.<List<C>>absent() : Optional.of(clients);
    } catch (Exception e) {
      LOG.debug("No clients for " + resourceInterface.getName(), e);
      return Optional.absent();
    }
  }

  /**
   * Calls back once, on another thread, when the service first has an instance whose port accepts
   * connections.
   */
  public <C> void onResourceAvailable(Class<C> resourceInterface, ClientResourceFactory.ResourceAvailableCallback<C> callback) {
    factory.addListener(resourceInterface, callback);
  }

  /**
   * Posts a ReadyEvent with a proxy of the client interface once its service is available, so
   * that @WhenReady methods taking the interface can run.
   */
  public void announceWhenAvailable(Class<?> resourceInterface) {
    announce(resourceInterface);
  }

  /**
   * The type parameter C ties the interface to the resource type of the callback.
   */
  private <C> void announce(final Class<C> resourceInterface) {
    onResourceAvailable(resourceInterface, new ClientResourceFactory.ResourceAvailableCallback<C>() {
      @Override
      public void available(C resource) {
        LOG.info("Service of " + resourceInterface.getSimpleName() + " is available");
        // The event carries the proxy for the subscribers.
        eventBus.post(new ReadyEvent(resource));
      }
    });
  }

  @PreDestroy
  public void close() throws IOException {
    // The factory is closed before resourceClient, which its proxies use.
    factory.close();
    resourceClient.close();
    jerseyClient.destroy();
  }
}
