/*
 * Resolves service URIs, whose host part names a service, to a concrete instance address taken
 * from the service provider cache, and builds a plain ServiceCall to that address.
 */
package com.ixsadex.apollo.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton(baseClass = CallBuilder.class, multiple = true)
public class ServiceCallBuilder implements CallBuilder {

  private final ServiceProviderCacheComponent providerCache;
  private final ClientComponent client;

  @Inject
  public ServiceCallBuilder(ServiceProviderCacheComponent providerCache, ClientComponent client) {
    this.providerCache = providerCache;
    this.client = client;
  }

  @Override
  public Call build(CallParams callParams) throws Exception {
    URI uri = new URI(callParams.uri);
    String serviceName = uri.getHost();

    ServiceInstance<ResourceDescriptor> service =
      this.providerCache.get().getServiceInstance(serviceName, "v1");
    if(service == null) {
      throw new Exception("Could not locate service: " + serviceName);
    }

    URI realUri = UriBuilder.fromUri(service.buildUriSpec()).path(uri.getPath())
      .replaceQuery(uri.getRawQuery()).build();
    // The caller's CallParams is rewritten in place, so it holds the resolved address after build
    // returns.
    callParams.uri = realUri.toString();
    return new ServiceCall(this.client.getJerseyClient(), callParams);
  }

  public String[] getSchemes() {
    return new String[] {"service"};
  }
}
