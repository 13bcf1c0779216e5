/*
 * An HTTP or HTTPS call that behaves exactly like ServiceCall with the given URI.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.common.models.CallParams;
import com.sun.jersey.api.client.Client;

public class HttpCall extends ServiceCall {

  public HttpCall(Client client, CallParams params) {
    super(client, params);
  }
}
