package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

/**
 * Stages known to a pipeline engine, found by the class of their config.
 */
public interface StageRegistry<S> {

  void registerStage(S stage);

  /**
   * Absent when no registered stage handles the config.
   */
  Optional<S> getStage(StageConfig stageConfig);
}
