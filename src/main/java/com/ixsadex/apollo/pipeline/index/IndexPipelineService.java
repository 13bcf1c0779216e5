/*
 * Exposes the index pipeline, pipeline template, profile and stage resources as service instances
 * through the AbstractService machinery. The constructor only forwards the registry,
 * configuration, history store and factory to the base class, which calls getServiceInstances with
 * the factory.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.resources.IndexPipelineTemplateResource;
import com.ixsadex.apollo.resources.IndexProfileResource;
import com.ixsadex.apollo.resources.IndexStageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class IndexPipelineService extends AbstractService
{
  @Inject
  public IndexPipelineService(
    CuratorServiceRegistryComponent serviceRegistry,
    ConfigurationComponent config,
    HistoryStore historyStore,
    ServiceInstanceFactory serviceFactory
  )
    throws Exception
  {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory)
    throws Exception
  {
    // One instance is created per resource class; any exception from the factory propagates out of
    // this method.
    return Sets.newHashSet(
      serviceFactory.create(IndexPipelineResource.class),
      serviceFactory.create(IndexPipelineTemplateResource.class),
      serviceFactory.create(IndexProfileResource.class),
      serviceFactory.create(IndexStageResource.class)
    );
  }
}
