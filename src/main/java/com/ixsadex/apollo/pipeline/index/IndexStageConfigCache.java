/*
 * Reads index stage configs from the path IndexStageConfigStore writes to, by passing that store's
 * STORE_PATH to the generic stage config cache along with the injected Curator client, metrics and
 * mapper.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigCache;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Caches the index stage configs that IndexStageConfigStore writes.
 */
@Singleton
@AutoBindSingleton
public class IndexStageConfigCache extends StageConfigCache {

  @Inject
  public IndexStageConfigCache(CuratorComponent curator,
                               MetricRegistry metrics,
                               ObjectMapper mapper) {
    super(IndexStageConfigStore.STORE_PATH, curator, metrics, mapper);
  }
}
