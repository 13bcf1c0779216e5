/*
 * Makes this node's usage resource known as a service, building on the shared service base class.
 * The constructor passes the registry, configuration, history store and instance factory straight
 * to that base class. The only part specific to this class is getServiceInstances, which answers
 * with one instance the factory creates for UsageResource.
 */
package com.ixsadex.apollo.usage;

import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.UsageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Registers the usage resource of every node, so the usage monitor and the aggregating source find
 * them.
 */
@AutoBindSingleton
public class UsageService extends AbstractService {

  @Inject
  public UsageService(CuratorServiceRegistryComponent serviceRegistry, ConfigurationComponent config,
                      HistoryStore historyStore, ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    // Each call asks the factory again and wraps the result in a new mutable set of one element.
    return Sets.newHashSet(serviceFactory.create(UsageResource.class));
  }
}
