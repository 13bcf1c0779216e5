/*
 * Builds a "string" schema. create() starts an empty one, and the fluent with* calls set a
 * default, enum values, a format, length limits and a pattern, which the getters read back.
 * Settings left null are not written to the JSON.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A "string" schema. Format "date-time", "regex" and "url" also describe Date, Pattern and URL/URI
 * values.
 */
public class StringType extends AnyType<StringType> {

  @JsonProperty("default")
  private String defaultValue;
  /**
   * Serialized as "enum". Stays null until withAllowedValues is given at least one value.
   */
  @JsonProperty("enum")
  private List<String> allowedValues;
  /**
   * Stored as free text. Nothing here checks that it is a known format such as "date-time".
   */
  private String format;
  private Integer minLength;
  private Integer maxLength;
  private String pattern;

  private StringType() {
  }

  public static StringType create() {
    return new StringType();
  }

  public StringType withDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /**
   * Adds to the allowed values. Without any value the string is not restricted.
   */
  public StringType withAllowedValues(String... values) {
    // An empty call leaves the list as it was. Otherwise Collections.addAll appends every value,
    // keeping duplicates and earlier calls' values.
    if (values.length > 0) {
      if (allowedValues == null) {
        allowedValues = new ArrayList<>();
      }
      Collections.addAll(allowedValues, values);
    }
    return this;
  }

  public StringType withFormat(String format) {
    this.format = format;
    return this;
  }

  public StringType withMinLength(int minLength) {
    this.minLength = minLength;
    return this;
  }

  public StringType withMaxLength(int maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  /**
   * Kept as the raw regular-expression text. It is not compiled or checked here.
   */
  public StringType withPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  /**
   * Narrows AnyType's default to String. Returns null when no default was set.
   */
  @Override
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Null when any value is allowed.
   */
  public List<String> getAllowedValues() {
    return allowedValues;
  }

  public String getFormat() {
    return format;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public String getPattern() {
    return pattern;
  }
}
