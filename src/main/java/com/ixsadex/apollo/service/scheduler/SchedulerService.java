/*
 * Registers this node's scheduler endpoint with the service registry through AbstractService. The
 * constructor passes its dependencies to the base class. getServiceInstances supplies the single
 * instance, which the injected factory builds for SchedulerResource.
 */
package com.ixsadex.apollo.service.scheduler;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SchedulerResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class SchedulerService extends AbstractService {

  @Inject
  public SchedulerService(CuratorServiceRegistryComponent serviceRegistry,
      ConfigurationComponent config, HistoryStore historyStore, ServiceInstanceFactory
      serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(
      ServiceInstanceFactory serviceFactory) throws Exception {
    // A one-element set, because the scheduler resource is the only instance this service returns.
    return Sets.newHashSet(serviceFactory.create(SchedulerResource.class));
  }
}
