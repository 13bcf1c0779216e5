package com.ixsadex.apollo.pipeline;

/**
 * Receives the messages a stage produces.
 */
public interface PipelineCollector<M> {

  /**
   * Each call hands over one message. AbstractPipelineExchange queues it for the next stage.
   */
  void write(M message);
}
