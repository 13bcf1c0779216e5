package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * Config of an extraction stage: an ordered list of rules.
 */
public abstract class ExtractionStageConfig<R extends ExtractionRule> extends StageConfig {

  protected ExtractionStageConfig(String id) {
    super(id);
  }

  /**
   * The rules list is never null in the shown subclasses, since a missing list becomes empty.
   */
  public abstract List<R> getRules();
}
