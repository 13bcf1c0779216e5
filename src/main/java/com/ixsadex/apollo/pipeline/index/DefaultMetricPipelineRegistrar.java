/*
 * Registers one pipeline, "_system_metrics", whose only stage is a default SolrIndexStageConfig
 * obtained from the base class helper. It registers no standalone stage configs, and its
 * constructor only forwards the stores and mapper to the base registrar.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class DefaultMetricPipelineRegistrar extends AbstractIndexPipelineRegistrar
{
  @Inject
  public DefaultMetricPipelineRegistrar(final IndexPipelineStore pipelineStore,
                                       final IndexStageConfigStore stageStore,
                                       final ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);
  }

  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  protected List<Pipeline> pipelinesToRegister() {
    // Unlike the index registrar, this builds a new Pipeline and stage config on every call
    // instead of keeping them in a field.
    return Arrays.asList(
      new Pipeline("_system_metrics", Arrays.<StageConfig>asList(unsafeNewDefaultStageConfig(SolrIndexStageConfig.class)))
    );
  }
}
