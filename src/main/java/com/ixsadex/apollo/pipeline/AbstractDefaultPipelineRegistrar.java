/*
 * Seeds the stage-config and pipeline stores with defaults that subclasses supply, writing each
 * item only when nothing is stored under its id. Each item is schema-validated before it is
 * written. A validation failure is logged and that item skipped, so one bad default does not stop
 * the rest. init registers stage configs before pipelines.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDefaultPipelineRegistrar {

  private final Logger LOG = LoggerFactory.getLogger(getClass());
  protected final StageConfigStore stageStore;
  protected final PipelineStore pipelineStore;
  protected final SchemaValidator schemaValidator;

  public AbstractDefaultPipelineRegistrar(PipelineStore pipelineStore, StageConfigStore stageStore, ObjectMapper mapper) {
    this.pipelineStore = pipelineStore;
    this.stageStore = stageStore;
    this.schemaValidator = new SchemaValidator(mapper);
  }

  protected abstract List<? extends StageConfig> stageConfigsToRegister();

  protected abstract List<Pipeline> pipelinesToRegister();

  public void init() {
    // Stage configs go first, so configs that pipeline StageRefs point at are already stored when
    // pipelines are added.
    for (StageConfig stageConfig: stageConfigsToRegister()) {
      registerStageConfigIfNecessary(stageConfig);
    }
    for (Pipeline pipeline: pipelinesToRegister()) {
      registerPipelineIfNecessary(pipeline);
    }
  }

  protected void registerStageConfigIfNecessary(StageConfig newConfig) {
    try {
      // Configs without an id are skipped silently, since the store is keyed by id.
      if (newConfig.getId().isPresent()) {
        ItemReadStore.ItemAndVersion<StageConfig> solrStage = stageStore.getItem(newConfig.getId().get());
        if (!solrStage.isPresent()) {
          validateStage(newConfig);
          LOG.info("Registering stage '" + newConfig.getId() + "'");
          // New items are stored with version 0.
          stageStore.putItem(newConfig.getId().get(), newConfig, 0);
        }
      }
    } catch (RESTError e) {
      LOG.warn("Could not create an instance of stage '"+newConfig+"':", e);
    }
  }

  protected void registerPipelineIfNecessary(Pipeline pipeline) {
    // An existing pipeline with the same id is left untouched even if the default has changed.
    if (!pipelineStore.getItem(pipeline.getId()).isPresent()) {
      try {
        validatePipeline(pipeline);
        LOG.info("Registering pipeline '"+pipeline.getId()+"'");
        pipelineStore.putItem(pipeline.getId(), pipeline, 0);
      } catch (RESTError e) {
        LOG.warn("Could not create the '"+pipeline.getId()+"' pipeline", e);
      }
    }
  }

  /**
   * Wraps any failure to build a default config in a RuntimeException.
   */
  protected StageConfig unsafeNewDefaultStageConfig(Class<? extends StageConfig> clazz) {
    try {
      return schemaValidator.newDefaultStageConfig(clazz);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void validatePipeline(Pipeline pipeline) throws RESTError {
    // Each stage entry is validated as it stands; StageRef entries are not resolved here.
    for (final StageConfig initialStageConfig: pipeline.getStages()) {
      schemaValidator.validateStageConfig(initialStageConfig);
    }
  }

  private void validateStage(StageConfig stageConfig) throws RESTError {
    schemaValidator.validateStageConfig(stageConfig);
  }
}
