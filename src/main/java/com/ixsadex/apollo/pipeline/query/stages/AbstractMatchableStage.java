/*
 * Base for query stages that select config rules whose keyword matches the value of a request
 * parameter. A subclass reads the value with getQueryParam, then passes it and its rules to
 * collectMatches, which tests each rule by its strategy and returns the hits sorted by the stage's
 * comparator. The comparator is created once per stage instance and reused for every sort.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.MatcherHelper;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableRuleComparator;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMatchableStage<T extends StageConfig & MatchableStageConfig> extends QueryStage<T> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractMatchableStage.class);

    private final MatchableRuleComparator comparator;

    public AbstractMatchableStage() {
        this.comparator = new MatchableRuleComparator();
    }

    /**
     * Returns absent when the configured parameter is missing, so callers leave the request
     * unchanged. The value is matched as it is: the web layer has decoded it already, and decoding
     * it again would turn a '+' into a space and fail on a '%'.
     */
    protected Optional<String> getQueryParam(final QueryRequestAndResponse message, T stageConfig) {
        return Optional.fromNullable(message.request.getFirstParam(stageConfig.getQueryParam()));
    }

    /**
     * The query tokens and phrases are computed once, before the loop, so every rule reuses them.
     * A rule whose strategy is none of the four cases below is not added.
     */
    protected <R extends MatchableRule> List<R> collectMatches(String query, Collection<R> rules) throws Exception {
        final Collection<String> queryTokens = MatcherHelper.tokenize(query);
        final Collection<String> queryPhrases = MatcherHelper.shinglefy(query, 2, 3);

        List<R> matchedRules = new ArrayList<R>();
        for (final R rule : rules) {
            switch (rule.getStrategy()) {
            case EXACT:
                // EXACT compares the raw query string with the raw keyword, so case and spacing
                // must agree exactly.
                if (query.equals(rule.getKeyword())) {
                    matchedRules.add(rule);
                }
                break;
            case MATCH:
                final Collection<String> mustMatch = MatcherHelper.tokenize(rule.getKeyword());
                // MATCH requires every keyword token to appear among the query tokens, in any
                // order and with any extra query tokens around them.
                if (queryTokens.containsAll(mustMatch)) {
                    matchedRules.add(rule);
                }
                break;
            case PHRASE:
                final String normalizedKeyword = MatcherHelper.normalize(rule.getKeyword());
                // PHRASE requires the normalized keyword to equal one of the phrases that
                // shinglefy built from the query with sizes 2 and 3.
                if (queryPhrases.contains(normalizedKeyword)) {
                    matchedRules.add(rule);
                }
                break;
            case REGEX:
                // The pattern is compiled for each REGEX rule on each call, and matches() requires
                // the whole query to match, not just a substring.
                final Pattern p = MatcherHelper.compileRegex(rule.getKeyword());
                if (p.matcher(query).matches()) {
                    matchedRules.add(rule);
                }
                break;
            }
        }
        // Sorting in place means callers apply the matched rules in comparator order.
        orderMatches(matchedRules);
        return matchedRules;
    }

    protected void orderMatches(List<? extends MatchableRule> matchedRules) {
        Collections.sort(matchedRules, comparator);
    }
}
