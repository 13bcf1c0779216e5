package com.ixsadex.apollo.pipeline.query.match;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * How a rule's keyword is compared with the query, from the most to the least specific (the order
 * MatchableRuleComparator ranks matches by): EXACT, the query equals the keyword; PHRASE, the
 * keyword's words appear in a row in the query; MATCH, all the keyword's words appear in the query
 * in any order; REGEX, the keyword is a regular expression matching the whole query.
 */
public enum MatchStrategy {
  /**
   * The declaration order is the ranking order. MatchableRuleComparator compares by ordinal, so
   * reordering these constants changes which rule wins.
   */
  EXACT, PHRASE, MATCH, REGEX;

  /**
   * Accepts names in any case, e.g. "exact"; an unknown name throws IllegalArgumentException.
   */
  @JsonCreator
  public static MatchStrategy create(String value) {
    // A null value throws NullPointerException before valueOf is reached.
    return MatchStrategy.valueOf(value.toUpperCase());
  }

  @Override
  @JsonValue
  public String toString() {
    // This writes the lower-case name, the form create accepts, so values round-trip through JSON.
    return super.toString().toLowerCase();
  }
}
