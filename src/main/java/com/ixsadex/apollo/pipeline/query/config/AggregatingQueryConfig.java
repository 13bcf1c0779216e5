package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Aggregates the documents of a Solr answer (the response, or the one a sub-query kept under key)
 * with a stored aggregation, and keeps at most maxRows of the results as document results in the
 * context under resultKey; the aggregated groups are also added to the response under resultKey.
 */
@JsonTypeName("aggregating")
@Annotations.Schema(type = "aggregating", title = "Aggregate Results",
                    description = "Aggregates the documents of a search answer with a stored aggregation")
public class AggregatingQueryConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Aggregation id", required = true)
  private final String aggregationId;

  /**
   * Null means the current response is aggregated.
   */
  @Annotations.SchemaProperty(title = "Context key of the answer",
                              description = "Context key of a sub-query's answer; the response is used when absent")
  private final String key;

  @Annotations.SchemaProperty(title = "Result key", defaultValue = "aggregated")
  private final String resultKey;

  /**
   * Boxed so an absent value can take the default. After the constructor it is never null, and
   * getMaxRows can unbox it.
   */
  @Annotations.SchemaProperty(title = "Maximum results", defaultValue = "10")
  private final Integer maxRows;

  @JsonCreator
  public AggregatingQueryConfig(@JsonProperty("id") String id,
                                @JsonProperty("aggregationId") String aggregationId,
                                @JsonProperty("key") String key,
                                @JsonProperty("resultKey") String resultKey,
                                @JsonProperty("maxRows") Integer maxRows) {
    super(id);
    this.aggregationId = aggregationId;
    this.key = key;
    // Same defaults as the schema gives, applied also when the JSON holds null.
    this.resultKey = resultKey != null ? resultKey : "aggregated";
    this.maxRows = maxRows != null ? maxRows : 10;
  }

  @JsonProperty("aggregationId")
  public String getAggregationId() {
    return aggregationId;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("resultKey")
  public String getResultKey() {
    return resultKey;
  }

  @JsonProperty("maxRows")
  public int getMaxRows() {
    return maxRows;
  }
}
