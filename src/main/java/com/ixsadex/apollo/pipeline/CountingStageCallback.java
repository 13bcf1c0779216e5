package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

/**
 * Counts what stages report in a metric registry, as "stages.&lt;pipeline type&gt;.&lt;stage
 * type&gt;.status.&lt;status&gt;" (e.g. stages.index.solr-index.status.command.add.ok), or
 * "pipeline.status.&lt;status&gt;" for events of the whole pipeline. Errors are counted and rethrown,
 * so a failing stage fails the run.
 */
public class CountingStageCallback<M> implements StageCallback<M> {

  private final MetricRegistry registry;

  public CountingStageCallback(MetricRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void report(M message, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
    // Counters are created on first use. Pipeline type "index", stage type "solr-index" and status
    // "command.add.ok" give stages.index.solr-index.status.command.add.ok.
    registry.counter(MetricRegistry.name(prefix(stage, stageConfig), status)).inc();
  }

  @Override
  public void onComplete(M message, Stage stage, PipelineContext context, StageConfig stageConfig) {
    // Counted like a status named "complete", so it shares that counter with a stage that reports
    // "complete".
    registry.counter(MetricRegistry.name(prefix(stage, stageConfig), "complete")).inc();
  }

  @Override
  public void onError(M message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception exception)
      throws Exception {
    registry.counter(MetricRegistry.name(prefix(stage, stageConfig), "error")).inc();
    // Rethrown after counting, so the pipeline run fails.
    throw exception;
  }

  private static String prefix(Stage stage, StageConfig stageConfig) {
    // Any other stage, or a missing config, is counted under "pipeline.status".
    if (stage instanceof AbstractStage && stageConfig != null) {
      return MetricRegistry.name("stages", ((AbstractStage) stage).getPipelineType(), stageConfig.getType(), "status");
    }
    return "pipeline.status";
  }
}
