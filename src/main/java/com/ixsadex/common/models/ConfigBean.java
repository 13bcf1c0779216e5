package com.ixsadex.common.models;

import com.ixsadex.connectors.ConfigStore;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A named set of configuration values of the connectors service, kept in the {@link ConfigStore}.
 */
public class ConfigBean {

  private final String name;
  private final Map<String, Object> properties;
  private ConfigStore store;

  @JsonCreator
  public ConfigBean(@JsonProperty("name") String name, @JsonProperty("properties") Map<String, Object> properties) {
    this.name = name;
    // Unlike DataSource, the given map is kept, not copied, so the caller's later changes show
    // here.
    this.properties = properties != null ? properties : new HashMap<String, Object>();
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("properties")
  public Map<String, Object> getProperties() {
    return properties;
  }

  /**
   * The store the bean was read from.
   */
  @JsonIgnore
  public void setStore(ConfigStore store) {
    this.store = store;
  }
}
