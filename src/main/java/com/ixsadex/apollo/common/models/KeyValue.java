package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A key and a string value, as JSON {"key": "rows", "value": "10"}; lists of them stand for
 * parameters in configs.
 */
public class KeyValue implements Serializable {

  /**
   * Required in the generated schema; the constructor itself accepts a null key.
   */
  @Annotations.SchemaProperty(title = "Key", required = true)
  private final String key;

  @Annotations.SchemaProperty(title = "Value")
  private final String value;

  @JsonCreator
  public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
    this.key = key;
    this.value = value;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  /**
   * In list order, so of two pairs with the same key the later one wins.
   */
  public static Map<String, String> toMap(List<KeyValue> keyValues) {
    Map<String, String> map = new LinkedHashMap<>();
    for (KeyValue keyValue : keyValues) {
      // A repeated key takes the later value but keeps the position where it first appeared.
      map.put(keyValue.key, keyValue.value);
    }
    return map;
  }

  /**
   * Values are turned into strings; a null value stays null.
   */
  public static List<KeyValue> toKeyValues(Map<String, ?> map) {
    // Pairs follow the map's iteration order; the map must not be null.
    List<KeyValue> keyValues = new ArrayList<>(map.size());
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      keyValues.add(new KeyValue(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString()));
    }
    return keyValues;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
