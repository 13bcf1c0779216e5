/*
 * Registered as one of several CallBuilder bindings, it serves http and https URIs by handing the
 * parameters unchanged to an HttpCall on the shared Jersey client.
 */
package com.ixsadex.apollo.call.impl;

import com.google.inject.Inject;
import com.ixsadex.apollo.call.Call;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton(baseClass = CallBuilder.class, multiple = true)
public class HttpCallBuilder implements CallBuilder {
  private final ClientComponent client;

  @Inject
  public HttpCallBuilder(ClientComponent client) {
    this.client = client;
  }

  @Override
  public Call build(CallParams callParams) throws Exception {
    return new HttpCall(this.client.getJerseyClient(), callParams);
  }

  public String[] getSchemes() {
    // A new array is returned on each call, so callers cannot alter the schemes.
    return new String[]{"http", "https"};
  }
}
