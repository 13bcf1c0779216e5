package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An "object" schema: named properties, or, for maps, one schema for every value
 * (additionalProperties).
 */
public class ObjectType extends AnyType<ObjectType> {

  /**
   * The map starts empty rather than null, so "properties" is written even as {}. LinkedHashMap
   * keeps insertion order in the JSON.
   */
  private Map<String, AnyType> properties = new LinkedHashMap<>();
  private List<String> required;
  private List<PropertyGroup> propertyGroups;
  private AnyType additionalProperties;
  private Integer minProperties;
  private Integer maxProperties;

  private ObjectType() {
  }

  public static ObjectType create() {
    return new ObjectType();
  }

  /**
   * Adds or replaces a property, keeping the order in which names were first added.
   */
  public ObjectType withProperty(String name, AnyType schema) {
    // Putting an existing name replaces its schema without moving its position.
    properties.put(name, schema);
    return this;
  }

  public ObjectType withRequired(String... names) {
    // Unlike hints and allowed values, a call with no names still creates the list, so "required"
    // is then written as an empty list.
    if (required == null) {
      required = new ArrayList<>();
    }
    for (String name : names) {
      // Duplicate names are skipped, and first-added order is kept.
      if (!required.contains(name)) {
        required.add(name);
      }
    }
    return this;
  }

  public ObjectType withPropertyGroup(String label, String[] properties) {
    if (propertyGroups == null) {
      propertyGroups = new ArrayList<>();
    }
    // Arrays.asList wraps the caller's array, so later changes to that array show in the group. A
    // null array throws NullPointerException.
    propertyGroups.add(new PropertyGroup(label, Arrays.asList(properties)));
    return this;
  }

  public ObjectType withAdditionalProperties(AnyType schema) {
    this.additionalProperties = schema;
    return this;
  }

  public ObjectType withMinProperties(int minProperties) {
    this.minProperties = minProperties;
    return this;
  }

  public ObjectType withMaxProperties(int maxProperties) {
    this.maxProperties = maxProperties;
    return this;
  }

  public Map<String, AnyType> getProperties() {
    return properties;
  }

  /**
   * Null when no property is required.
   */
  public List<String> getRequired() {
    return required;
  }

  /**
   * The schema of every map value, or null for an object with named properties.
   */
  public AnyType getAdditionalProperties() {
    return additionalProperties;
  }

  public Integer getMinProperties() {
    return minProperties;
  }

  public Integer getMaxProperties() {
    return maxProperties;
  }

  /**
   * A label under which the UI shows the named properties together.
   */
  public static class PropertyGroup {
    /**
     * The public fields are what Jackson reads and writes. The private constructor serves
     * deserialization.
     */
    public String label;
    public List<String> properties;

    private PropertyGroup() {
    }

    public PropertyGroup(String label, List<String> properties) {
      this.label = label;
      this.properties = properties;
    }
  }
}
