package com.ixsadex.apollo.service.collection;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.BlobResource;
import com.ixsadex.apollo.resources.CollectionResource;
import com.ixsadex.apollo.resources.FeatureResource;
import com.ixsadex.apollo.resources.ManagedSchemaResource;
import com.ixsadex.apollo.resources.SchemaResource;
import com.ixsadex.apollo.resources.SearchClusterResource;
import com.ixsadex.apollo.resources.SolrConfigResource;
import com.ixsadex.apollo.resources.StopwordsResource;
import com.ixsadex.apollo.resources.SynonymsResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Bound as a singleton through Governator's auto-binding, so one instance serves the whole
 * injector and every caller sees the same set of registered resources.
 */
@AutoBindSingleton
public class CollectionService extends AbstractService {

  /**
   * Initializes the collection service.
   *
   * @param serviceRegistry service registry to use
   * @param config application configuration
   * @param historyStore history store to use for events
   * @param serviceFactory service instance factory
   * @throws Exception if anything goes wrong
   */
  @Inject
  public CollectionService(
      final CuratorServiceRegistryComponent serviceRegistry,
      final ConfigurationComponent config,
      final HistoryStore historyStore,
      final ServiceInstanceFactory serviceFactory) throws Exception {
    // All registry, configuration and history wiring happens in the superclass. Any exception it
    // raises propagates, so a failure there aborts construction of the service.
    super(serviceRegistry, config, historyStore, serviceFactory);
  }

  /**
   * {@inheritDoc}
   *
   * Returns instances of all of the resources provided by the collection service.
   */
  @Override
  protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(
      ServiceInstanceFactory serviceFactory) throws Exception {
    // Nine resource types are created here, and each call yields a fresh instance. The result is
    // a HashSet, so iteration order is unspecified and callers must not rely on it. Adding a
    // resource to this service means adding one create call here.
    return Sets.newHashSet(
        serviceFactory.create(BlobResource.class),
        serviceFactory.create(CollectionResource.class),
        serviceFactory.create(FeatureResource.class),
        serviceFactory.create(ManagedSchemaResource.class),
        serviceFactory.create(SchemaResource.class),
        serviceFactory.create(SearchClusterResource.class),
        serviceFactory.create(SolrConfigResource.class),
        serviceFactory.create(StopwordsResource.class),
        serviceFactory.create(SynonymsResource.class));
  }
}
