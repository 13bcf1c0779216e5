package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.store.ItemReaders;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Local copy of the index pipelines that IndexPipelineStore writes, kept up to date from
 * ZooKeeper; documents are indexed with the pipeline found here.
 */
@Singleton
@AutoBindSingleton
public class IndexPipelineCache extends ItemCache<Pipeline> {

  @Inject
  public IndexPipelineCache(CuratorComponent curator,
                            MetricRegistry metrics,
                            ObjectMapper mapper) {
    // Uses the store's STORE_PATH, so the cache watches exactly the nodes IndexPipelineStore
    // writes, read with the same mapper.
    super(curator, metrics, IndexPipelineStore.STORE_PATH, ItemReaders.newJacksonReader(mapper, Pipeline.class));
  }
}
