package com.ixsadex.apollo.pipeline.query.match;

import java.util.Comparator;

/**
 * Orders matched rules from the most specific: by strategy (EXACT, PHRASE, MATCH, REGEX), then the
 * longer keyword first. Rules equal in both keep their order (sorting is stable).
 */
public class MatchableRuleComparator implements Comparator<MatchableRule> {

  @Override
  public int compare(MatchableRule a, MatchableRule b) {
    // This compares enum ordinals, so EXACT sorts before REGEX.
    int byStrategy = a.getStrategy().compareTo(b.getStrategy());
    if (byStrategy != 0) {
      return byStrategy;
    }
    // The arguments are swapped so the longer keyword comes first, e.g. "red shoes" (9) before
    // "shoes" (5).
    return Integer.compare(b.getKeyword().length(), a.getKeyword().length());
  }
}
