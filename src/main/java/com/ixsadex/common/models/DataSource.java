package com.ixsadex.common.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A data source: what a connector's data source type reads, with the id, the connector, the type,
 * the index pipeline its documents go through and the type's properties, among them the
 * "collection" the documents go to. For example
 * {"id": "logs", "connector": "lucid.logstash", "type": "logstash", "pipeline": "default",
 * "properties": {"collection": "c1", "Logstash Configuration": "input {...}"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource {

  private final String id;
  private final String connector;
  private final String type;
  private final String pipeline;
  private final String description;
  private final Map<String, Object> properties;

  @JsonCreator
  public DataSource(@JsonProperty("id") String id,
                    @JsonProperty("connector") String connector,
                    @JsonProperty("type") String type,
                    @JsonProperty("pipeline") String pipeline,
                    @JsonProperty("description") String description,
                    @JsonProperty("properties") Map<String, Object> properties) {
    this.id = id;
    this.connector = connector;
    this.type = type;
    this.pipeline = pipeline;
    this.description = description;
    // A copy: later changes to the caller's map do not reach this source, and properties is never
    // null.
    this.properties = properties != null ? new HashMap<>(properties) : new HashMap<String, Object>();
  }

  /**
   * A copy with its own property map (the values are shared).
   */
  public DataSource(DataSource other) {
    this(other.id, other.connector, other.type, other.pipeline, other.description, other.properties);
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("connector")
  public String getConnector() {
    return connector;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("pipeline")
  public String getPipeline() {
    return pipeline;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  /**
   * The live map.
   */
  @JsonProperty("properties")
  public Map<String, Object> getProperties() {
    return properties;
  }

  @JsonIgnore
  public String getCollection() {
    // Read through getString, so a non-string collection value comes back as its toString, and an
    // absent one as null. @JsonIgnore keeps it out of the JSON, since it already sits in
    // properties.
    return getString(DataSourceConstants.COLLECTION);
  }

  public Object getProperty(String key) {
    return properties.get(key);
  }

  /**
   * A null value removes the property.
   */
  public void setProperty(String key, Object value) {
    // setProperty never stores null, though the constructor's copy can hold null values.
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  public String getString(String key) {
    Object value = properties.get(key);
    // Any type is turned to text. For example, 3 gives "3".
    return value != null ? value.toString() : null;
  }

  /**
   * The property as a boolean: a Boolean, or text read by {@link Boolean#parseBoolean}; def when
   * absent.
   */
  public boolean getBoolean(String key, boolean def) {
    Object value = properties.get(key);
    if (value == null) {
      return def;
    }
    // parseBoolean gives true only for "true", ignoring case, so "yes" or "1" reads as false.
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DataSource)) {
      return false;
    }
    DataSource other = (DataSource) o;
    // The properties map is compared by content. Changing a property changes equals and hashCode,
    // so a source changed while in a hash set or used as a map key can no longer be found there.
    return Objects.equals(id, other.id) && Objects.equals(connector, other.connector) && Objects.equals(type, other.type)
        && Objects.equals(pipeline, other.pipeline) && Objects.equals(description, other.description)
        && properties.equals(other.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, connector, type, pipeline, description, properties);
  }

  @Override
  public String toString() {
    return "DataSource[id=" + id + ", connector=" + connector + ", type=" + type + ", pipeline=" + pipeline
        + ", description=" + description + ", properties=" + properties + "]";
  }
}
