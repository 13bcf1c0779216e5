/*
 * Publishes the connectors REST resource as a service: the base service receives the registry,
 * configuration, history store and instance factory, and this subclass only supplies, through
 * getServiceInstances, the instances it offers.
 */
package com.ixsadex.apollo.service.connectors;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ConnectorsResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Registers the connectors resource, as service "connectors", so the clients of
 * ConnectorsClientResource (security trimming, usage) find it.
 */
@AutoBindSingleton
public class ConnectorsService extends AbstractService {

  @Inject
  public ConnectorsService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                           HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    // Any exception of the base constructor passes straight out, which is why this constructor
    // declares Exception.
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    // A one-element set holding the instance the factory creates for ConnectorsResource; the
    // HashSet is a fresh, mutable one on every call.
    return Sets.newHashSet(serviceFactory.create(ConnectorsResource.class));
  }
}
