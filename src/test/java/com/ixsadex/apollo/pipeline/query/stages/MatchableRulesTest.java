package com.ixsadex.apollo.pipeline.query.stages;

import static com.ixsadex.apollo.pipeline.query.match.MatchStrategy.EXACT;
import static com.ixsadex.apollo.pipeline.query.match.MatchStrategy.MATCH;
import static com.ixsadex.apollo.pipeline.query.match.MatchStrategy.PHRASE;
import static com.ixsadex.apollo.pipeline.query.match.MatchStrategy.REGEX;
import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.pipeline.query.config.BlockStageConfig.BlockRule;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Which rules of a matchable stage apply to a query, and in which order.
 */
public class MatchableRulesTest {

  private final BlockQueryStage stage = new BlockQueryStage();

  private static BlockRule rule(String keyword, MatchStrategy strategy) {
    // The last two arguments are the same for every rule.
    return new BlockRule(keyword, strategy, "f", Collections.<String>emptyList());
  }

  /** The rules matching the query, as "strategy:keyword", in the order the stage applies them. */
  private String matches(String query, BlockRule... rules) throws Exception {
    List<String> matched = new ArrayList<>();
    // collectMatches returns only the matching rules, already ordered.
    for (BlockRule rule : stage.collectMatches(query, Arrays.asList(rules))) {
      matched.add(rule.getStrategy() + ":" + rule.getKeyword());
    }
    return matched.toString();
  }

  @Test
  public void eachStrategyMatchesAsItSays() throws Exception {
    // exact: the whole query as it is
    assertEquals("[exact:red shoes]", matches("red shoes", rule("red shoes", EXACT)));
    // Extra words fail: exact needs the whole query.
    assertEquals("[]", matches("red shoes sale", rule("red shoes", EXACT)));
    // Exact is case-sensitive.
    assertEquals("[]", matches("Red shoes", rule("red shoes", EXACT)));
    // phrase: the keyword's words in a row, whatever the case and punctuation around them
    assertEquals("[phrase:red shoes]", matches("cheap Red, shoes!", rule("red shoes", PHRASE)));
    assertEquals("[]", matches("red cheap shoes", rule("red shoes", PHRASE)));
    assertEquals("[]", matches("shoes red", rule("red shoes", PHRASE)));
    // match: all the keyword's words, in any order
    assertEquals("[match:red shoes]", matches("Shoes in red", rule("red shoes", MATCH)));
    assertEquals("[]", matches("red hat", rule("red shoes", MATCH)));
    // regex: over the whole query, not a part of it
    assertEquals("[regex:red.*]", matches("red shoes", rule("red.*", REGEX)));
    // A regex must match the whole query, so shoes alone fails.
    assertEquals("[]", matches("red shoes", rule("shoes", REGEX)));
  }

  @Test
  public void matchesAreOrderedByStrategyThenTheLongerKeyword() throws Exception {
    // Exact, phrase, match, regex; within a strategy the longer keyword comes first, and equal
    // lengths keep the given order (red before RED); boots does not match.
    assertEquals("[exact:red shoes, phrase:red shoes, match:red shoes, match:shoes, match:red, match:RED, regex:.*]",
        matches("red shoes", rule(".*", REGEX), rule("red", MATCH), rule("RED", MATCH), rule("shoes", MATCH),
            rule("red shoes", MATCH), rule("boots", MATCH), rule("red shoes", PHRASE), rule("red shoes", EXACT)));
  }
}
