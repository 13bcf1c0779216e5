package com.ixsadex.apollo.pipeline.query.match;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A rule that applies to a query when its keyword matches the query by its strategy (MATCH when
 * none is given).
 */
public abstract class MatchableRule {
  @Annotations.SchemaProperty(title = "Keyword", required = true)
  private final String keyword;

  @Annotations.SchemaProperty(title = "Match strategy", defaultValue = "match")
  private final MatchStrategy strategy;

  /**
   * The keyword is kept as given, with no trimming or case change.
   */
  protected MatchableRule(String keyword, MatchStrategy strategy) {
    this.keyword = keyword;
    // A null strategy becomes MATCH, so getStrategy never returns null and the comparator can call
    // compareTo on it without a check.
    this.strategy = strategy != null ? strategy : MatchStrategy.MATCH;
  }

  @JsonProperty("keyword")
  public String getKeyword() {
    return keyword;
  }

  @JsonProperty("strategy")
  public MatchStrategy getStrategy() {
    return strategy;
  }
}
