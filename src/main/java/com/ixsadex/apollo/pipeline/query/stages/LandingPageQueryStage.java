/*
 * Picks the configured landing-page rules that match the query, keeps at most matchCount of them,
 * and builds one URL per rule. The URLs are stored as a shared context property. A response
 * transformer is then chained after any existing one, so that once a response exists the same list
 * is appended to it under "landing-pages". Messages without a query parameter pass through
 * untouched and get no transformer.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.MatcherHelper;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.LandingPageStageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.solr.response.AppendableResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

/**
 * Collects the landing page URLs of the rules matching the query and appends them to the response.
 */
@Stage
public class LandingPageQueryStage extends AbstractMatchableStage<LandingPageStageConfig> {

  public static final String LANDING_PAGES_PROPERTY = "landing-pages";

  @Override
  public QueryRequestAndResponse process(PipelineContext context, LandingPageStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    Optional<String> queryParam = getQueryParam(message, stageConfig);
    if (!queryParam.isPresent()) {
      return message;
    }

    String q = queryParam.get();

    List<LandingPageStageConfig.LandingPageRule> matchedRules = collectMatches(q, stageConfig.getRules());
    // This caps the list without going past its end: with 5 matches and matchCount 3 the first
    // three are kept, and with 2 matches both are kept.
    int toIndex = Math.min(matchedRules.size(), stageConfig.getMatchCount());
    List<LandingPageStageConfig.LandingPageRule> truncatedRules = matchedRules.subList(0, toIndex);

    List<String> redirectUrls = new ArrayList<>();
    for (LandingPageStageConfig.LandingPageRule rule : truncatedRules) {
      String url;

      // A regex rule may use the text it matched in its URL. Any other strategy uses the rule's
      // URL as it stands.
      if (rule.getStrategy().equals(MatchStrategy.REGEX)) {
        url = matchRegex(rule.getKeyword(), q, rule.getUrl());
      } else {
        url = rule.getUrl();
      }

      redirectUrls.add(url);
    }

    context.setSharedProperty(LANDING_PAGES_PROPERTY, redirectUrls);

    // The transformer already in the context is captured, so the new one runs it first and then
    // appends. This lets several stages chain their edits instead of replacing each other.
    final Function<QueryRequestAndResponse,QueryRequestAndResponse> transformer = context.getProperty("responseTransformer", Function.class);

    context.setSharedProperty("responseTransformer", new Function<QueryRequestAndResponse, QueryRequestAndResponse>() {
      @Nullable
      @Override
      public QueryRequestAndResponse apply(@Nullable QueryRequestAndResponse input) {
        if (transformer != null)
          input = transformer.apply(input);

        if (input == null)
          return null;

        if (input.response.isPresent()) {
          Response response = input.response.get();
          // An empty list adds nothing to the response.
          if (redirectUrls != null && redirectUrls.size() > 0) {
            if (response.initialEntity instanceof AppendableResponse) {
              ((AppendableResponse) response.initialEntity).appendStringList(LANDING_PAGES_PROPERTY, redirectUrls);
            } else {
              // The URLs are still in the shared context property even when they cannot be added
              // to the response.
              System.err.println("Could not add '" + LANDING_PAGES_PROPERTY + "' to Solr response since it is not appendable");
            }
          }
        }

        return input;
      }
    });

    return message;
  }

  /**
   * With capture groups, each group fills the next format specifier of ruleUrl in order; without
   * groups, the whole match fills it. Only the first find is used. For example, keyword "buy
   * (\w+)", query "buy shoes" and URL "/shop/%s" give "/shop/shoes". If find fails, group throws
   * IllegalStateException.
   */
  protected String matchRegex(String keyword, String query, String ruleUrl) throws ExecutionException {
    Matcher matcher = MatcherHelper.compileRegex(keyword).matcher(query);

    int count = matcher.groupCount();
    if (count > 0) {
      matcher.find();
      String[] groups = new String[count];
      for (int i = 0; i < count; i++) {
        groups[i] = matcher.group(i+1);
      }

      return String.format(ruleUrl, (Object[]) groups);
    }

    matcher.find();
    return String.format(ruleUrl, matcher.group(0));
  }

  @Override
  public Class<LandingPageStageConfig> getStageConfigClass() {
    return LandingPageStageConfig.class;
  }
}
