package com.ixsadex.spark;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The configuration of a Spark job: its id, its type (which names the job builder) and any other
 * JSON properties, kept as additional properties.
 */
public abstract class SparkJobConfig implements Serializable {

  private final String id;
  private final String type;
  /**
   * Unknown JSON properties go into this map and are written back at the top level, so a round
   * trip keeps them. Its values must be Serializable for the config to serialize.
   */
  private final Map<String, Object> additionalProperties = new HashMap<>();

  protected SparkJobConfig(String id, String type) {
    this.id = id;
    this.type = type;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // The live map is returned, so changes to it change the config.
    return additionalProperties;
  }

  @JsonAnySetter
  public void addAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }
}
