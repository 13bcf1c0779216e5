/*
 * Routes a call request to the builder registered for its URI scheme. Builders injected as a set
 * are indexed at construction by each scheme they report, and more can be added later. buildCall
 * parses the URI, looks up its scheme and delegates to that builder.
 */
package com.ixsadex.apollo.call;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallParams;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class CallFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CallFactory.class);

  Map<String,CallBuilder> builderMap = new HashMap<String,CallBuilder>();

  @Inject
  public CallFactory(Set<CallBuilder> builders) {
    for (CallBuilder builder : builders) {
      for (String scheme : builder.getSchemes()) {
        // If two builders claim the same scheme, the one met later in the set's iteration replaces
        // the earlier one.
        builderMap.put(scheme, builder);
        LOG.info("Adding CallBuilder for scheme '{}'", scheme);
      }
    }
    LOG.info("Initialized {}", this);
  }

  public void registerCallBuilder(String scheme, CallBuilder builder) {
    this.builderMap.put(scheme, builder);
  }

  public Call buildCall(CallParams callParams) throws Exception {
    if (callParams == null) {
      throw new Exception("Call params is null - unable to build a call.");
    }
    if (callParams.uri == null) {
      throw new Exception("Call params URI is null - unable to determine the call type, callParams="+callParams.toString());
    }
    URI u = new URI(callParams.uri);
    CallBuilder builder = builderMap.get(u.getScheme());
    if (builder == null) {
      throw new Exception("Call scheme "+u.getScheme()+" for uri "+callParams.uri+" not supported.");
    }
    return builder.build(callParams);
  }

  public String toString() {
    return "CallFactory{builders: " + builderMap + '}';
  }
}
