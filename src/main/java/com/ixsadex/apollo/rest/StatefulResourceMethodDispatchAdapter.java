/*
 * Plugs stateful job handling into Jersey's method dispatch by wrapping each dispatch provider
 * Jersey passes to adapt in a StatefulResourceMethodDispatchProvider. The collaborators arrive
 * through Guice constructor injection and are kept in final fields, so every provider wrapped by
 * one adapter shares the same service cache, client component, job store factory, object mapper
 * and metric registry. The service cache is taken from its provider component once, in the
 * constructor, not on each adapt call.
 */
package com.ixsadex.apollo.rest;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResourceMethodDispatchProvider;
import com.sun.jersey.spi.container.ResourceMethodDispatchAdapter;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulResourceMethodDispatchAdapter implements ResourceMethodDispatchAdapter {
  private static final Logger LOG = LoggerFactory.getLogger(StatefulResourceMethodDispatchAdapter.class);

  private final ServiceCache serviceCache;
  private final ClientComponent clientComponent;
  private final StatefulJobStoreFactory jobStoreFactory;
  private final MetricRegistry metricRegistry;
  private final ObjectMapper objectMapper;

  @Inject
  public StatefulResourceMethodDispatchAdapter(ServiceProviderCacheComponent serviceCacheProvider,
                                               ClientComponent clientComponent,
                                               StatefulJobStoreFactory jobStoreFactory,
                                               ObjectMapper objectMapper,
                                               MetricRegistry metricRegistry) {
    this.serviceCache = serviceCacheProvider.get();
    this.clientComponent = clientComponent;
    this.jobStoreFactory = jobStoreFactory;
    this.objectMapper = objectMapper;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public ResourceMethodDispatchProvider adapt(final ResourceMethodDispatchProvider provider) {
    LOG.info("Adapting " + provider.getClass().getName() + " with " + this.getClass().getName());
    // The incoming provider is handed to the new wrapper rather than returned, so Jersey
    // dispatches through the wrapper.
    return new StatefulResourceMethodDispatchProvider(provider, serviceCache, clientComponent, jobStoreFactory, objectMapper, metricRegistry);
  }
}
