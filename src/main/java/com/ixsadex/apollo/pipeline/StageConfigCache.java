package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReaders;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Local copy, kept up to date from ZooKeeper, of the stage configs a StageConfigStore writes under
 * the same storePath.
 */
public class StageConfigCache extends ItemCache<StageConfig> {

  /**
   * Reads items with the given mapper as StageConfig, the same way StageConfigStore does.
   * storePath must equal the store's path, or this cache sees none of its items.
   */
  public StageConfigCache(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath, ItemReaders.newJacksonReader(mapper, StageConfig.class));
  }
}
