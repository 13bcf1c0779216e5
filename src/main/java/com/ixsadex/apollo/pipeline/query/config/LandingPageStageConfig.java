/*
 * Holds the settings of a landing-page stage: the request parameter read as the query, the cap on
 * how many matching rules are used, and the rules, each a keyword, a MatchStrategy and a URL.
 * Jackson builds it through the annotated constructor and writes it back through the getters. The
 * constructor fills the same defaults the schema annotations advertise. getQueryParam also
 * implements MatchableStageConfig.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Adds to the response, under "landing-pages", the URLs of up to matchCount rules whose keyword
 * matches the query. A regex rule's URL is a format string filled with the regex's groups.
 */
@JsonTypeName("landing-page")
@Annotations.Schema(type = "landing-page", title = "Landing Pages",
                    description = "Adds landing page URLs to the response when the query matches a rule")
public class LandingPageStageConfig extends StageConfig implements MatchableStageConfig {

  @Annotations.SchemaProperty(title = "Query parameter", defaultValue = "q")
  private final String queryParam;

  @Annotations.SchemaProperty(title = "Maximum landing pages", defaultValue = "1")
  private final Integer matchCount;

  @Annotations.SchemaProperty(title = "Rules")
  private final List<LandingPageRule> rules;

  @JsonCreator
  public LandingPageStageConfig(@JsonProperty("id") String id,
                                @JsonProperty("queryParam") String queryParam,
                                @JsonProperty("matchCount") Integer matchCount,
                                @JsonProperty("rules") List<LandingPageRule> rules) {
    super(id);
    this.queryParam = queryParam != null ? queryParam : "q";
    // Absent fields take the schema's defaults, so matchCount is never null and getMatchCount can
    // unbox it safely. An absent or null rules field becomes an empty list, so callers can iterate
    // it without a null check.
    this.matchCount = matchCount != null ? matchCount : 1;
    this.rules = rules != null ? rules : Collections.<LandingPageRule>emptyList();
  }

  @Override
  @JsonProperty("queryParam")
  public String getQueryParam() {
    return queryParam;
  }

  @JsonProperty("matchCount")
  public int getMatchCount() {
    return matchCount;
  }

  @JsonProperty("rules")
  public List<LandingPageRule> getRules() {
    return rules;
  }

  public static class LandingPageRule extends MatchableRule {
    @Annotations.SchemaProperty(title = "URL", required = true)
    private final String url;

    @JsonCreator
    public LandingPageRule(@JsonProperty("keyword") String keyword,
                           @JsonProperty("strategy") MatchStrategy strategy,
                           @JsonProperty("url") String url) {
      // keyword and strategy are handed to MatchableRule; url is stored as given and may be null,
      // since nothing here enforces its required flag.
      super(keyword, strategy);
      this.url = url;
    }

    @JsonProperty("url")
    public String getUrl() {
      return url;
    }
  }
}
