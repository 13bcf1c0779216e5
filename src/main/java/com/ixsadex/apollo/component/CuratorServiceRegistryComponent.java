package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service registry: Curator service discovery under {@link #BASE_PATH}, one ephemeral node per
 * registered instance, with a {@link ResourceDescriptor} payload stored as JSON. Names are used as
 * given, so callers pass the versioned name. Usable once its @WhenReady init ran: instances
 * registered before are kept and registered then, queries before throw IllegalStateException.
 * Closing it unregisters what this process registered.
 */
@AutoBindSingleton
@Singleton
public class CuratorServiceRegistryComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorServiceRegistryComponent.class);

  public static final String BASE_PATH = "/services";

  private volatile ServiceDiscovery<ResourceDescriptor> discovery;
  // registered before init, guarded by this
  private final List<ServiceInstance<ResourceDescriptor>> pending = new ArrayList<>();

  @Inject
  public CuratorServiceRegistryComponent() {
  }

  @WhenReady
  public void init(CuratorComponent curator) throws Exception {
    ServiceDiscovery<ResourceDescriptor> sd = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
        .client(curator.get())
        .basePath(BASE_PATH)
        .serializer(new JsonInstanceSerializer<ResourceDescriptor>(ResourceDescriptor.class))
        .build();
    // Started before it is published, so no caller ever sees a discovery that is not started.
    sd.start();
    // Uses the same lock as registerService. A register that races with init therefore either
    // lands in pending before the drain or goes straight to discovery, and no instance is lost or
    // registered twice.
    synchronized (this) {
      discovery = sd;
      for (ServiceInstance<ResourceDescriptor> instance : pending) {
        // Reenters the monitor already held. With discovery set, each queued instance is now
        // registered directly.
        registerService(instance);
      }
      pending.clear();
    }
  }

  private ServiceDiscovery<ResourceDescriptor> getDiscovery() {
    if (discovery != null) {
      return discovery;
    }
    // Queries fail before init, unlike register, which queues.
    throw new IllegalStateException("Zookeeper is not yet available");
  }

  /**
   * Registers an instance at host:port; uriSpec is a Curator URI spec such as
   * "spark://{address}:{port}".
   */
  public ServiceInstance<ResourceDescriptor> register(String name, String host, int port, ResourceDescriptor payload,
                                                     String uriSpec) throws Exception {
    ServiceInstance<ResourceDescriptor> instance = ServiceInstance.<ResourceDescriptor>builder()
        .name(name)
        .address(host)
        .port(port)
        .payload(payload)
        .uriSpec(new UriSpec(uriSpec))
        .build();
    registerService(instance);
    return instance;
  }

  public synchronized void registerService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    // Before init the instance is only queued. The instance register returns is not yet visible to
    // queries.
    if (discovery == null) {
      pending.add(instance);
      return;
    }
    discovery.registerService(instance);
    LOG.info("Registered service '" + instance.getName() + "' at " + instance.buildUriSpec());
  }

  public synchronized void unregisterService(ServiceInstance<ResourceDescriptor> instance) throws Exception {
    if (discovery == null) {
      // Before init, removal only drops the instance from the queue, which relies on
      // ServiceInstance equality.
      pending.remove(instance);
      return;
    }
    discovery.unregisterService(instance);
  }

  /**
   * The instances registered under the name, empty if none.
   */
  public Collection<ServiceInstance<ResourceDescriptor>> getService(String name) throws Exception {
    return getDiscovery().queryForInstances(name);
  }

  /**
   * Every service with at least one instance, by name.
   */
  public Map<String, Collection<ServiceInstance<ResourceDescriptor>>> getServices() throws Exception {
    final Map<String, Collection<ServiceInstance<ResourceDescriptor>>> services = new TreeMap<>();
    for (String name : getDiscovery().queryForNames()) {
      Collection<ServiceInstance<ResourceDescriptor>> instances = getService(name);
      // Names left with no instances are skipped.
      if (!instances.isEmpty()) {
        services.put(name, instances);
      }
    }
    return services;
  }

  /**
   * For each service, the URIs of its instances.
   */
  public Map<String, Collection<URI>> getServiceURIs() throws Exception {
    final Map<String, Collection<URI>> uris = new TreeMap<>();
    for (Map.Entry<String, Collection<ServiceInstance<ResourceDescriptor>>> e : getServices().entrySet()) {
      Collection<URI> list = new ArrayList<>();
      for (ServiceInstance<ResourceDescriptor> instance : e.getValue()) {
        list.add(URI.create(instance.buildUriSpec()));
      }
      uris.put(e.getKey(), list);
    }
    return uris;
  }

  /**
   * For each host URI (scheme://address:port), the names of the services it serves.
   */
  public Map<URI, Collection<String>> getServicesByHost() throws Exception {
    final Map<URI, Collection<String>> byHost = new TreeMap<>();
    for (Map.Entry<String, Collection<ServiceInstance<ResourceDescriptor>>> e : getServices().entrySet()) {
      for (ServiceInstance<ResourceDescriptor> instance : e.getValue()) {
        URI uri = URI.create(instance.buildUriSpec());
        // Path, query and fragment are dropped, so instances with the same scheme, host and port
        // share one entry.
        URI host = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
        Collection<String> names = byHost.get(host);
        if (names == null) {
          names = new TreeSet<>();
          byHost.put(host, names);
        }
        names.add(e.getKey());
      }
    }
    return byHost;
  }

  /**
   * The addresses of every registered instance.
   */
  public Collection<String> getHosts() throws Exception {
    final Set<String> hosts = new TreeSet<>();
    for (Collection<ServiceInstance<ResourceDescriptor>> instances : getServices().values()) {
      for (ServiceInstance<ResourceDescriptor> instance : instances) {
        hosts.add(instance.getAddress());
      }
    }
    return hosts;
  }

  @PreDestroy
  public void close() throws IOException {
    // Instances still pending were never registered and are simply dropped.
    if (discovery != null) {
      discovery.close();
    }
  }
}
