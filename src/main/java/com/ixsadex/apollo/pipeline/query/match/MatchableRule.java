package com.ixsadex.apollo.pipeline.query.match;

/**
 * A rule that applies to a query when its keyword matches the query by its strategy.
 */
public interface MatchableRule {

  String getKeyword();

  MatchStrategy getStrategy();
}
