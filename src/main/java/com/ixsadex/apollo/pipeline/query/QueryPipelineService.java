/*
 * Bundles the query pipeline's REST resources into one Governator-bound singleton service. The
 * constructor hands the service registry, configuration, history store and instance factory to
 * AbstractService. getServiceInstances then asks the factory for one instance for each of four
 * resource classes (pipelines, pipeline templates, query profiles and query stages) and returns
 * them as a set.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.QueryPipelineResource;
import com.ixsadex.apollo.resources.QueryPipelineTemplateResource;
import com.ixsadex.apollo.resources.QueryProfileResource;
import com.ixsadex.apollo.resources.QueryStageResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class QueryPipelineService extends AbstractService {
  @Inject
  public QueryPipelineService(CuratorServiceRegistryComponent serviceRegistry,
      ConfigurationComponent config, HistoryStore historyStore,
      ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  /**
   * Builds one service instance per resource class through the given factory and collects the four
   * into a HashSet; any exception from the factory propagates to the caller.
   */
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
    return Sets.newHashSet(
        serviceFactory.create(QueryPipelineResource.class),
        serviceFactory.create(QueryPipelineTemplateResource.class),
        serviceFactory.create(QueryProfileResource.class),
        serviceFactory.create(QueryStageResource.class)
    );
  }

}
