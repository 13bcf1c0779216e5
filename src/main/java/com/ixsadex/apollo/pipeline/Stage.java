package com.ixsadex.apollo.pipeline;

/**
 * A pipeline stage: takes one message, writes what it produces to the collector and reports to the
 * callback.
 *
 * @param <M> the message type
 * @param <E> the exchange type the stage reads its messages from when run in a Camel route
 * @param <SC> the stage config type
 */
public interface Stage<M, E, SC extends StageConfig> {

  /**
   * Writing nothing to the collector leaves nothing from this message for the next stage.
   */
  void process(M message, PipelineContext context, SC stageConfig, PipelineCollector<M> collector,
               StageCallback<M> callback) throws Exception;
}
