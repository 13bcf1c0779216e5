/*
 * Binds the shared default-pipeline registrar to the index pipeline and stage config stores,
 * passing them with the mapper to the superclass.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.startup.WhenReady;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Seeds index stage configs and pipelines once both index stores are ready.
 */
public abstract class AbstractIndexPipelineRegistrar extends AbstractDefaultPipelineRegistrar {

  public AbstractIndexPipelineRegistrar(IndexPipelineStore pipelineStore,
                                        IndexStageConfigStore stageStore,
                                        ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  /**
   * Hands straight over to the inherited no-argument init.
   */
  @WhenReady
  public void init(IndexStageConfigStore stageConfigStore, IndexPipelineStore pipelineStore) {
    init();
  }
}
