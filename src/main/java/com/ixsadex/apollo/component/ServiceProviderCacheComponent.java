/*
 * Builds one ServiceCache on the Curator client under the registry base path when the component is
 * constructed, hands it out through get, and shuts it down when the container destroys the
 * component.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ServiceCache;

import javax.annotation.PreDestroy;

/**
 * The process's shared {@link ServiceCache} over the service registry.
 */
@Singleton
public class ServiceProviderCacheComponent {

  private final ServiceCache cache;

  @Inject
  public ServiceProviderCacheComponent(CuratorComponent curator) throws Exception {
    cache = new ServiceCache(curator.get(), CuratorServiceRegistryComponent.BASE_PATH);
    // A failure here propagates out of the constructor, so no component is created.
    cache.init();
  }

  public ServiceCache get() {
    return cache;
  }

  @PreDestroy
  public void shutdown() throws Exception {
    cache.shutdown();
  }
}
