/*
 * Registers a default feature spec named dynamicSchema with the injected feature store, giving it
 * a callback that is a POST to the dynamicSchema _changed service URI.
 */
package com.ixsadex.apollo.service.collection;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class SchemaFeatureSpecProvider {
  private static final Logger LOG = LoggerFactory.getLogger(SchemaFeatureSpecProvider.class);
  /**
   * Used as the feature spec's name; the callback URI below also hard-codes this same value as its
   * host, so the two must change together.
   */
  public static final String NAME = "dynamicSchema";

  private final FeatureStore store;

  @Inject
  public SchemaFeatureSpecProvider(FeatureStore store) {
    this.store = store;
  }

  @WhenReady
  public void init(FeatureStore featureStore) throws Exception {
    CallParams callback = new CallParams();
    callback.uri = "service://dynamicSchema/_changed";
    callback.method = CallMethod.POST;
    // The spec carries its callback before being logged and stored.
    FeatureSpec spec = new FeatureSpec(NAME);
    spec.callback = callback;
    LOG.info("Registering feature: {}", spec);
    store.putDefaultFeature(spec);
  }
}
