/*
 * Works out which search cluster a collection's signals use. It reads a per-collection
 * configuration key through the inherited getString and passes a shared default as the fallback
 * argument.
 */
package com.ixsadex.apollo.service.signal;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

@AutoBindSingleton
@Singleton
public class SignalConfig extends ConfigurationComponent {

  /**
   * The shared fallback for collections with no cluster setting of their own; the field starts as
   * "default".
   */
  @Configuration("com.ixsadex.apollo.signal.default.cluster.name")
  String searchSignalsDefaultSearchClusterName = "default";

  @Inject
  public SignalConfig(ZooKeeperConfigurationComponent curatorComponent, MetricRegistry metricRegistry) {
    super(curatorComponent, metricRegistry);
  }

  /**
   * Per-collection key, e.g. collection "products" reads
   * "com.ixsadex.apollo.signal.products.clusterName".
   */
  public String getSignalSearchClusterKey(String collectionId) {
    // collectionId is used as given: a null becomes the text "null" in the key, and an id
    // containing dots adds more key segments.
    return "com.ixsadex.apollo.signal." + collectionId + ".clusterName";
  }

  public String getSignalSearchClusterName(String collectionId) {
    // Builds the key for this collection, e.g. "orders" gives
    // com.ixsadex.apollo.signal.orders.clusterName.
    return getString(getSignalSearchClusterKey(collectionId), searchSignalsDefaultSearchClusterName);
  }
}
