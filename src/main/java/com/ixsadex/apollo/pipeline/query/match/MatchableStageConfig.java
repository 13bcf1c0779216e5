package com.ixsadex.apollo.pipeline.query.match;

/**
 * The config of a stage whose rules are matched against a query parameter.
 */
public interface MatchableStageConfig {

  /**
   * The request parameter holding the query the rules are matched against, e.g. "q".
   */
  String getQueryParam();
}
