/*
 * Base for resources that announce themselves to the service registry. The constructor keeps the
 * registry, history store and configuration for subclasses, and builds its own service instance
 * factory from the configuration and servlet context. registerResource, marked @WhenReady, then
 * creates a service instance for the concrete class and registers it with the registry it is
 * given.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource that registers itself in the service registry, under its {@link ServiceName}, once
 * the registry is ready.
 */
public abstract class CuratorRegisteredResource {
  private static final Logger log = LoggerFactory.getLogger(CuratorRegisteredResource.class);

  protected final CuratorServiceRegistryComponent serviceRegistry;
  protected final HistoryStore historyStore;
  protected final ConfigurationComponent config;
  private final ServiceInstanceFactory serviceFactory;

  public CuratorRegisteredResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                                   ConfigurationComponent config, ServletContext context) throws Exception {
    this.serviceRegistry = serviceRegistry;
    this.historyStore = historyStore;
    this.config = config;
    this.serviceFactory = new ServiceInstanceFactory(config, context);
  }

  public String getServiceName() {
    // Reads the annotation from the runtime subclass, so each concrete subclass must carry
    // @ServiceName; getAnnotation returns null otherwise.
    return getClass().getAnnotation(ServiceName.class).value();
  }

  @WhenReady
  public void registerResource(CuratorServiceRegistryComponent registry) throws Exception {
    log.info("Registering service " + getServiceName());
    // getClass() makes the registered instance describe the concrete subclass rather than this
    // base class.
    registry.registerService(serviceFactory.create(getClass()));
  }
}
