/*
 * Points the generic stage config store at the index stage path; Guice supplies the Curator
 * client, metrics and Jackson mapper it passes on.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stores index stage configs (stage instances) under STORE_PATH in ZooKeeper.
 */
@Singleton
@AutoBindSingleton
public class IndexStageConfigStore extends StageConfigStore {

  /**
   * IndexStageConfigCache refers to this constant, so a change here moves both the store and the
   * cache.
   */
  public static final String STORE_PATH = "/index-stages";

  @Inject
  public IndexStageConfigStore(CuratorComponent curator,
                               MetricRegistry metrics,
                               ObjectMapper mapper) {
    super(STORE_PATH, curator, metrics, mapper);
  }
}
