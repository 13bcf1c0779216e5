package com.ixsadex.apollo.service.signal;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SignalCollectionFeatureSpecProvider {

  private static final Logger LOG = LoggerFactory.getLogger(SignalCollectionFeatureSpecProvider.class);

  public SignalCollectionFeatureSpecProvider() {
  }

  @WhenReady
  public void init(FeatureStore store) throws Exception {

    CallParams callback = new CallParams();
    callback.uri = "service://signals/_changed";
    callback.method = CallMethod.POST;

    // The callback's uri and method are set before it is attached to the spec, so the spec is
    // complete when it is registered.
    FeatureSpec spec = new FeatureSpec("signals");
    spec.callback = callback;

    // The spec is logged before it is registered, so this line appears even if putDefaultFeature
    // throws.
    LOG.info("Registering feature: {}", spec);
    store.putDefaultFeature(spec);
  }

}
