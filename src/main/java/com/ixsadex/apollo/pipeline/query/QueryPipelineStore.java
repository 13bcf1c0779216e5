/*
 * Persists query pipeline definitions under their own store path through the shared PipelineStore
 * base, using the injected Curator component, metrics and Jackson mapper. The singleton binding
 * gives the registrar and other injectors one shared instance.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.PipelineStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryPipelineStore extends PipelineStore {
  private final Logger LOG = LoggerFactory.getLogger(QueryPipelineStore.class);

  /**
   * Kept apart from QueryStageConfigStore's "/query-stages" path, so pipeline definitions and
   * stage configs never share a node tree.
   */
  public static final String STORE_PATH = "/query-pipelines";

  @Inject
  public QueryPipelineStore(CuratorComponent curator,
                            MetricRegistry metrics,
                            ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
