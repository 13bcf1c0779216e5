/*
 * Holds the settings of a rollup stage: where its input sits in the pipeline context, the field to
 * group by, the field and function that give each group its weight, the row cap, the sort flag, an
 * optional exclusion key and the context key for the output. Jackson builds it through the
 * annotated constructor. The constructor fills the schema's defaults for the function, the cap,
 * the sort flag and the result key, and keeps the rest as given, so key, rollupField, weightField
 * and excludeResultsKey may be null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Rolls up the documents of the Solr answer kept in the context under key (a sub-query's) by the
 * values of rollupField: each value becomes a document result whose weight is weightFunction over
 * the weightField values found for it. Values listed under excludeResultsKey are left out; the
 * results, best first when sort, maxRows at most, go to the context under resultKey.
 */
@JsonTypeName("rollup-rec-aggregator")
@Annotations.Schema(type = "rollup-rec-aggregator", title = "Rollup Recommendations",
                    description = "Rolls up the documents of a sub-query's answer into weighted document results")
public class RollupRecAggregatorStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Context key of the answer", required = true)
  private final String key;

  @Annotations.SchemaProperty(title = "Rollup field", required = true)
  private final String rollupField;

  @Annotations.SchemaProperty(title = "Weight field")
  private final String weightField;

  /**
   * Only the schema annotation lists the allowed function names. The constructor keeps any string
   * it is given, so a name outside the list reaches readers of getWeightFunction unchanged.
   */
  @Annotations.SchemaProperty(title = "Weight function", defaultValue = "sum")
  @Annotations.StringProperty(allowedValues = {"mean", "geoMean", "stddev", "max", "min", "sum", "sumOfLogs", "sumOfSquares", "variance"})
  private final String weightFunction;

  @Annotations.SchemaProperty(title = "Maximum results", defaultValue = "100")
  private final Integer maxRows;

  @Annotations.SchemaProperty(title = "Sort by weight", defaultValue = "true")
  private final Boolean sort;

  @Annotations.SchemaProperty(title = "Context key of excluded results",
                              description = "Context key of a list of document results to leave out")
  private final String excludeResultsKey;

  @Annotations.SchemaProperty(title = "Result key", defaultValue = "rollupRecommendations")
  private final String resultKey;

  @JsonCreator
  public RollupRecAggregatorStageConfig(@JsonProperty("id") String id,
                                        @JsonProperty("key") String key,
                                        @JsonProperty("rollupField") String rollupField,
                                        @JsonProperty("weightField") String weightField,
                                        @JsonProperty("weightFunction") String weightFunction,
                                        @JsonProperty("maxRows") Integer maxRows,
                                        @JsonProperty("sort") Boolean sort,
                                        @JsonProperty("excludeResultsKey") String excludeResultsKey,
                                        @JsonProperty("resultKey") String resultKey) {
    super(id);
    // key and rollupField are marked required in the schema but are stored as given, so they are
    // null when absent.
    this.key = key;
    this.rollupField = rollupField;
    this.weightField = weightField;
    this.weightFunction = weightFunction != null ? weightFunction : "sum";
    // maxRows defaults to 100 and is never null afterwards, which lets getMaxRows return a
    // primitive int.
    this.maxRows = maxRows != null ? maxRows : 100;
    // The expression sort == null || sort makes an absent flag true and otherwise keeps the given
    // value. For example, {} gives true and {"sort": false} gives false, so the field never holds
    // null and getSort can unbox it.
    this.sort = sort == null || sort;
    this.excludeResultsKey = excludeResultsKey;
    this.resultKey = resultKey != null ? resultKey : "rollupRecommendations";
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("rollupField")
  public String getRollupField() {
    return rollupField;
  }

  @JsonProperty("weightField")
  public String getWeightField() {
    return weightField;
  }

  @JsonProperty("weightFunction")
  public String getWeightFunction() {
    return weightFunction;
  }

  @JsonProperty("maxRows")
  public int getMaxRows() {
    return maxRows;
  }

  @JsonProperty("sort")
  public boolean getSort() {
    return sort;
  }

  @JsonProperty("excludeResultsKey")
  public String getExcludeResultsKey() {
    return excludeResultsKey;
  }

  @JsonProperty("resultKey")
  public String getResultKey() {
    return resultKey;
  }
}
