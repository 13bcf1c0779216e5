/*
 * Registers one pipeline with id "default", built from search-fields, facet and Solr query stage
 * configs in that order, through the inherited registrar once startup signals readiness. No
 * standalone stage configs are registered; the stage configs exist only inside the pipeline.
 * newSearchDefaultsPipeline assembles a pipeline with the same three configs under an id the
 * caller chooses.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.config.FacetStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class DefaultQueryPipelineRegistrar extends AbstractDefaultPipelineRegistrar {

  /**
   * Built once per registrar instance at construction time, so every registration through
   * pipelinesToRegister hands over this same Pipeline object.
   */
  private final Pipeline defaultPipeline = new Pipeline("default",
                                                        Arrays.asList(unsafeNewDefaultStageConfig(SearchFieldsConfig.class),
                                                                      unsafeNewDefaultStageConfig(FacetStageConfig.class),
                                                                      unsafeNewDefaultStageConfig(SolrQueryStageConfig.class)));

  @Inject
  public DefaultQueryPipelineRegistrar(QueryStageConfigStore stageStore,
                                       QueryPipelineStore pipelineStore,
                                       ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  @WhenReady
  public void init(QueryStageConfigStore stageConfigStore,
                   QueryPipelineStore queryPipelineStore) {
    // Delegates to the inherited no-argument init; the two store parameters only serve the
    // readiness annotation.
    init();
  }

  @Override
  protected List<StageConfig> stageConfigsToRegister() {
    // Empty on purpose: the three stage configs travel inside defaultPipeline instead of being
    // registered on their own.
    return Collections.emptyList();
  }

  @Override
  protected List<Pipeline> pipelinesToRegister() {
    return Arrays.asList(defaultPipeline);
  }

  /**
   * Calls the stage-config factories again instead of reusing defaultPipeline's list, so the
   * returned pipeline does not share that list object.
   */
  public Pipeline newSearchDefaultsPipeline(String id) {
    return new Pipeline(id,
                        Arrays.asList(unsafeNewDefaultStageConfig(SearchFieldsConfig.class),
                                      unsafeNewDefaultStageConfig(FacetStageConfig.class),
                                      unsafeNewDefaultStageConfig(SolrQueryStageConfig.class)));
  }
}
