/*
 * Registers the searchLogs feature with the feature store once startup reports it is ready, so the
 * store holds a default spec for that feature.
 */
package com.ixsadex.apollo.service.report;

import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.component.FeatureStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the search logs feature spec with the feature store at startup.
 */
@AutoBindSingleton
public class SearchLogsFeatureSpecProvider {

  private static final Logger LOG = LoggerFactory.getLogger(SearchLogsFeatureSpecProvider.class);
  public static final String NAME = "searchLogs";

  @WhenReady
  public void init(FeatureStore store) throws Exception {
    CallParams callback = new CallParams();
    callback.uri = "service://searchLogs/_changed";
    callback.method = CallMethod.POST;
    FeatureSpec spec = new FeatureSpec(NAME);
    spec.callback = callback;
    LOG.info("Registering feature: {}", spec);
    store.putDefaultFeature(spec);
  }
}
