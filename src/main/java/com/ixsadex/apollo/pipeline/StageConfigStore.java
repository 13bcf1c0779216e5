/*
 * Stores stage configs as JSON through the Jackson reader and writer handed to the inherited item
 * store, and adds a lookup of all stored configs of one type.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stage configs (stage instances) kept as JSON in ZooKeeper under storePath (e.g. "/index-stages",
 * "/query-stages"), one node per stage id.
 */
public class StageConfigStore extends ItemStore<StageConfig> {

  public StageConfigStore(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    super(curator, metrics, storePath,
        ItemReaders.newJacksonReader(mapper, StageConfig.class),
        ItemWriters.newJacksonWriter(mapper, StageConfig.class));
  }

  /**
   * Scans every item on each call and keeps, in getItems order, the configs whose type equals the
   * given one. An empty list means none match, and a null type throws NullPointerException.
   */
  public List<StageConfig> getStageConfigsForType(String type) {
    List<StageConfig> found = new ArrayList<>();
    for (StageConfig stageConfig : getItems()) {
      if (type.equals(stageConfig.getType())) {
        found.add(stageConfig);
      }
    }
    return found;
  }
}
