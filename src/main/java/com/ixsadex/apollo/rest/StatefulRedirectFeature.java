package com.ixsadex.apollo.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResource;

import java.net.URI;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.ext.Provider;

/**
 * Makes the {@link Stateful}(redirectAll = true) methods of {@link StatefulResource}s run only on
 * the node that holds the jobs: the "_redirect" entry of the job store of the method's type (else
 * the resource's service name, e.g. "scheduler") names that node's URI of the resource, and a call
 * reaching another node is answered with a 307 redirect to the same URI on that node. While no
 * node holds the jobs, calls run where they arrive.
 */
@Provider
@Singleton
public class StatefulRedirectFeature implements DynamicFeature {

  private final StatefulJobStoreFactory jobStoreFactory;
  private final ConfigurationComponent config;

  @Inject
  public StatefulRedirectFeature(StatefulJobStoreFactory jobStoreFactory, ConfigurationComponent config) {
    this.jobStoreFactory = jobStoreFactory;
    this.config = config;
  }

  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext context) {
    Class<?> resource = resourceInfo.getResourceClass();
    Stateful stateful = resourceInfo.getResourceMethod().getAnnotation(Stateful.class);
    // Only redirectAll methods on StatefulResource classes get a filter. All other methods run
    // without one.
    if (stateful != null && stateful.redirectAll() && StatefulResource.class.isAssignableFrom(resource)) {
      // An empty type falls back to the resource's @ServiceName, which must then be present.
      context.register(new RedirectFilter(stateful.type().isEmpty() ? resource.getAnnotation(ServiceName.class).value() : stateful.type()));
    }
  }

  private class RedirectFilter implements ContainerRequestFilter {
    private final String type;
    private ItemStore<String> jobStore;

    RedirectFilter(String type) {
      this.type = type;
    }

    @Override
    public void filter(ContainerRequestContext request) {
      // The holder is read on every request, so a change of holder applies from the next call.
      String holder = jobStore().getItem(Stateful.REDIRECT).orNull();
      if (holder == null) {
        return;
      }
      URI node = URI.create(holder);
      // The holder URI must carry its port. Without one getPort() is -1, which differs from any
      // positive configured port.
      if (!node.getHost().equals(config.getAppHostname()) || node.getPort() != config.getAppPort()) {
        URI target = UriBuilder.fromUri(request.getUriInfo().getRequestUri())
            .scheme(node.getScheme()).host(node.getHost()).port(node.getPort()).build();
        // A 307 tells the client to repeat the same method and body at the target.
        request.abortWith(Response.temporaryRedirect(target).build());
      }
    }

    // made on first use: the factory has ZooKeeper only once the program is ready
    private synchronized ItemStore<String> jobStore() {
      // Synchronized, so concurrent first requests create a single store.
      if (jobStore == null) {
        jobStore = jobStoreFactory.createJobStore(type, false);
      }
      return jobStore;
    }
  }
}
