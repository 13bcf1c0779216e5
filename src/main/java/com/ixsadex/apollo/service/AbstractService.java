/*
 * Registers a service's resource instances in the service registry when the dependency-resolution
 * event arrives on the event bus, and unregisters the ones it recorded when the container destroys
 * it. Both register and shutdown are synchronized on the service, so they never interleave. The
 * volatile started flag lets hasStarted be read without taking that lock.
 */
package com.ixsadex.apollo.service;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service: a set of resources that is registered in the service registry once the program's
 * dependencies are resolved, and unregistered at shutdown.
 */
public abstract class AbstractService {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final ConfigurationComponent config;
  protected final HistoryStore historyStore;
  protected final ServiceInstanceFactory serviceFactory;
  /**
   * Holds only the instances whose registration returned, so shutdown undoes exactly those,
   * including the earlier ones when registration fails partway.
   */
  private final Set<ServiceInstance<ResourceDescriptor>> registered = new HashSet<>();
  private volatile boolean started;

  public AbstractService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                         HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.config = config;
    this.historyStore = historyStore;
    this.serviceFactory = serviceFactory;
  }

  /**
   * The instances of the resources this service offers.
   */
  protected abstract Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception;

  @Subscribe
  public synchronized void register(DependencyResolutionCompleteEvent event) throws Exception {
    // The subclass is asked afresh for each event; an exception from it or from the registry
    // propagates out and leaves started false.
    for (ServiceInstance<ResourceDescriptor> instance : getServiceInstances(serviceFactory)) {
      log.info("Registering service " + instance.getName());
      serviceRegistry.registerService(instance);
      registered.add(instance);
    }
    started = true;
  }

  public boolean hasStarted() {
    return started;
  }

  @PreDestroy
  public synchronized void shutdown() throws Exception {
    // Cleared first, so hasStarted already reports false while the registry entries are being
    // removed.
    started = false;
    for (ServiceInstance<ResourceDescriptor> instance : registered) {
      serviceRegistry.unregisterService(instance);
    }
    registered.clear();
  }
}
