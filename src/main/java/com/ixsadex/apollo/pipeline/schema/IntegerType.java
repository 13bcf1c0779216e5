/*
 * Builds an "integer" schema. create() starts an empty one, and the fluent with* methods add a
 * default, enum values, bounds and a multiple, which the getters read back. Every setting is an
 * object field, so a setting that was never made stays null and is left out of the JSON.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An "integer" schema (short, int and long values).
 */
public class IntegerType extends AnyType<IntegerType> {

  @JsonProperty("default")
  private Long defaultValue;
  /**
   * Written to the JSON as "enum". Stays null until withAllowedValues is given at least one value.
   */
  @JsonProperty("enum")
  private List<Long> allowedValues;
  private Long minimum;
  private Boolean exclusiveMinimum;
  private Long maximum;
  private Boolean exclusiveMaximum;
  private Long multipleOf;

  private IntegerType() {
  }

  public static IntegerType create() {
    return new IntegerType();
  }

  public IntegerType withDefaultValue(Long defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /**
   * Adds to the allowed values. Without any value the number is not restricted.
   */
  public IntegerType withAllowedValues(long... values) {
    // Values build up over repeated calls, and duplicates are kept. For example,
    // withAllowedValues(1, 2) followed by withAllowedValues(2) gives [1, 2, 2].
    if (values.length > 0) {
      if (allowedValues == null) {
        allowedValues = new ArrayList<>();
      }
      for (long value : values) {
        allowedValues.add(value);
      }
    }
    return this;
  }

  /**
   * The bound and its exclusive flag are stored together, so a later call replaces both. For
   * example, withMinimum(0, true) requires values above 0.
   */
  public IntegerType withMinimum(long minimum, boolean exclusive) {
    this.minimum = minimum;
    this.exclusiveMinimum = exclusive;
    return this;
  }

  public IntegerType withMaximum(long maximum, boolean exclusive) {
    this.maximum = maximum;
    this.exclusiveMaximum = exclusive;
    return this;
  }

  public IntegerType withMultipleOf(long multipleOf) {
    this.multipleOf = multipleOf;
    return this;
  }

  @Override
  public Long getDefaultValue() {
    return defaultValue;
  }

  /**
   * Null when any value is allowed.
   */
  public List<Long> getAllowedValues() {
    return allowedValues;
  }

  public Long getMinimum() {
    return minimum;
  }

  /**
   * Returns false when withMinimum was never called, because the flag is still null.
   */
  public boolean getExclusiveMinimum() {
    return exclusiveMinimum != null && exclusiveMinimum;
  }

  public Long getMaximum() {
    return maximum;
  }

  /**
   * Behaves like getExclusiveMinimum: false until withMaximum sets the flag.
   */
  public boolean getExclusiveMaximum() {
    return exclusiveMaximum != null && exclusiveMaximum;
  }

  public Long getMultipleOf() {
    return multipleOf;
  }
}
