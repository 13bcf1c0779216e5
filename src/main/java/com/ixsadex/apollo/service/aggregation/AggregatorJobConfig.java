package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.spark.SparkJobConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Job configuration for one aggregation run, built from JSON, with the aggregation type under the
 * "definition" property.
 */
public class AggregatorJobConfig extends SparkJobConfig {

  private final AggregationType aggregationType;
  private final String inputCollection;
  private final int rows;
  private final Date aggregationTime;

  @JsonCreator
  public AggregatorJobConfig(@JsonProperty("definition") AggregationType aggregationType, @JsonProperty("inputCollection") String inputCollection, @JsonProperty("rows") int rows, @JsonProperty("aggregationTime") Date aggregationTime) {
    // The aggregation type must be non-null here, since its id is read before any field is set;
    // the job type is always "aggregation".
    super(aggregationType.id, "aggregation");
    this.aggregationType = aggregationType;
    this.inputCollection = inputCollection;
    this.rows = rows;
    this.aggregationTime = aggregationTime;
  }
  @JsonProperty("definition")
  public AggregationType getAggregationType() {
    return aggregationType;
  }

  public String getInputCollection() {return inputCollection;}

  public int getRows() {return rows;}

  public Date getAggregationTime() { return aggregationTime; }

  /**
   * Equality and hashCode look only at the aggregation type, so two configs with different
   * collections, rows or times compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AggregatorJobConfig)) return false;

    AggregatorJobConfig that = (AggregatorJobConfig) o;

    if (aggregationType != null ? !aggregationType.equals(that.aggregationType) : that.aggregationType != null)
      return false;

    return true;
  }


  /**
   * Create a SparkJobConfig consisting of a map containing a "type" key with "aggregation" as the value and a " definition " key with the value
   * set to the aggregation type represented as a map.
   *
   * This representation enables the SparkJobConfig to be deserialized as an AggregatorJobConfig.
   *
   * @param aggTypeMap basically the aggregation type represented as map.
   * @return SparkJobConfig consisting of a map containing a "type" key with "aggregation" as the value and a " definition " key with the value set to the aggregation type represented as a map.
   */
  public static AggregatorJobConfig fromAggregationType(Map<String, Object> aggTypeMap) {
    // The "definition" key matches the JSON property name the constructor reads the aggregation
    // type from.
    Map<String, Object> map = new HashMap<>();
    map.put("type", "aggregation");
    map.put("definition", aggTypeMap);
    return new ObjectMapper().convertValue(map, AggregatorJobConfig.class);
  }

  @Override
  public int hashCode() {
    return aggregationType != null ? aggregationType.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "AggregatorJobConfig{" +
      "aggregationType=" + aggregationType +
      '}';
  }
}
