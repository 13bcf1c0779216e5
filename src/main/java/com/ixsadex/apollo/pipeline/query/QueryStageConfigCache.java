/*
 * Cached read access to query stage configs. It points the shared StageConfigCache base at the
 * same path QueryStageConfigStore writes to, so it reflects the configs that store saves.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigCache;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryStageConfigCache extends StageConfigCache {
  private final Logger LOG = LoggerFactory.getLogger(QueryStageConfigCache.class);

  @Inject
  public QueryStageConfigCache(CuratorComponent curator,
                               MetricRegistry metrics,
                               ObjectMapper mapper) {
    // Reuses the store's constant, not its own literal, so the cache and the store cannot drift to
    // different paths.
    super(QueryStageConfigStore.STORE_PATH, curator, metrics, mapper);
  }
}
