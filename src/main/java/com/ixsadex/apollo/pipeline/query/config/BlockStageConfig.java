/*
 * Holds the block stage's settings: the request parameter whose value is matched, and the list of
 * rules, each pairing a keyword and match strategy with a field and the values to block. Jackson
 * builds both levels through their annotated constructors, which replace absent lists with empty
 * ones, so the stage can loop over rules and blocks without null checks.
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
 * For each rule whose keyword matches the query, leaves out the documents whose field holds one of
 * the rule's blocked values.
 */
@JsonTypeName("block")
@Annotations.Schema(type = "block", title = "Block Documents",
                    description = "Leaves out documents with given field values when the query matches a rule")
public class BlockStageConfig extends StageConfig implements MatchableStageConfig {

  @Annotations.SchemaProperty(title = "Query parameter", defaultValue = "q")
  private final String queryParam;

  @Annotations.SchemaProperty(title = "Rules")
  private final List<BlockRule> rules;

  @JsonCreator
  public BlockStageConfig(@JsonProperty("id") String id,
                          @JsonProperty("queryParam") String queryParam,
                          @JsonProperty("rules") List<BlockRule> rules) {
    super(id);
    // An absent or null value becomes "q", so getQueryParam, which MatchableStageConfig declares,
    // never returns null.
    this.queryParam = queryParam != null ? queryParam : "q";
    // Collections.emptyList is immutable, so nothing may be added to what getRules returns when no
    // rules were configured.
    this.rules = rules != null ? rules : Collections.<BlockRule>emptyList();
  }

  @Override
  @JsonProperty("queryParam")
  public String getQueryParam() {
    return queryParam;
  }

  @JsonProperty("rules")
  public List<BlockRule> getRules() {
    return rules;
  }

  public static class BlockRule extends MatchableRule {
    @Annotations.SchemaProperty(title = "Field", required = true)
    private final String field;

    @Annotations.SchemaProperty(title = "Blocked values")
    private final List<String> blocks;

    @JsonCreator
    public BlockRule(@JsonProperty("keyword") String keyword,
                     @JsonProperty("strategy") MatchStrategy strategy,
                     @JsonProperty("field") String field,
                     @JsonProperty("blocks") List<String> blocks) {
      // keyword and strategy go unchanged to MatchableRule; field gets no default, and an empty
      // blocks list means the rule leaves nothing out.
      super(keyword, strategy);
      this.field = field;
      this.blocks = blocks != null ? blocks : Collections.<String>emptyList();
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    @JsonProperty("blocks")
    public List<String> getBlocks() {
      return blocks;
    }
  }
}
