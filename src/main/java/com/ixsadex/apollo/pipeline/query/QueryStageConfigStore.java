/*
 * Persists query stage configs under their own path through the shared StageConfigStore base,
 * using the injected Curator component, metrics and Jackson mapper. The singleton binding gives
 * one instance, which the pipeline, registrar and cache depend on.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryStageConfigStore extends StageConfigStore {
  private final Logger LOG = LoggerFactory.getLogger(QueryStageConfigStore.class);

  /**
   * Also read by QueryStageConfigCache, so changing it moves both the store and the cache.
   */
  public static final String STORE_PATH = "/query-stages";

  @Inject
  public QueryStageConfigStore(CuratorComponent curator,
                               MetricRegistry metrics,
                               ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
