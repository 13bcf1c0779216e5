/*
 * Keeps feature specs as JSON items under "/features" through the inherited ItemStore, keyed by
 * each spec's name. putDefaultFeature writes one, getDefaultFeature reads one back or fails with a
 * NOT_FOUND RESTError, and listDefaultFeatures returns every stored spec.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.List;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The default feature specs, by name, under "/features". The providers of the features put theirs
 * at every start.
 */
@AutoBindSingleton
@Singleton
public class FeatureStore extends ItemStore<FeatureSpec> {

  @Inject
  public FeatureStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, "/features",
        ItemReaders.newJacksonReader(mapper, FeatureSpec.class),
        ItemWriters.newJacksonWriter(mapper, FeatureSpec.class));
  }

  public void putDefaultFeature(FeatureSpec spec) {
    // The spec's own name is its key, so getDefaultFeature finds it only when given that same
    // name.
    putItem(spec.name, spec);
  }

  public FeatureSpec getDefaultFeature(String name) throws RESTError {
    ItemReadStore.ItemAndVersion<FeatureSpec> spec = getItem(name);
    // An absent item becomes a NOT_FOUND RESTError carrying FeatureNotExists, so callers get an
    // exception instead of an empty result.
    if (!spec.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.FeatureNotExists,
          "The feature '" + name + "' does not exist");
    }
    return spec.get();
  }

  public List<FeatureSpec> listDefaultFeatures() {
    return getItems();
  }
}
