package com.ixsadex.apollo.pipeline;

/**
 * Told about each message a stage handles. The stage and its config are null for events of the
 * whole pipeline.
 */
public interface StageCallback<M> {

  /**
   * The status is free text. CountingStageCallback makes it the end of a metric name, e.g.
   * "command.add.ok".
   */
  void report(M message, String status, Stage stage, PipelineContext context, StageConfig stageConfig);

  /**
   * Also called for whole-pipeline events, with the stage and config null.
   */
  void onComplete(M message, Stage stage, PipelineContext context, StageConfig stageConfig);

  /**
   * Throwing here fails the pipeline run; returning lets it go on with the next message.
   */
  void onError(M message, Stage stage, PipelineContext context, StageConfig stageConfig, Exception exception)
      throws Exception;
}
