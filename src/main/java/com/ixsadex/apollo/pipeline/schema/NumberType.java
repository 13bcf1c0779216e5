/*
 * Builds a "number" schema for float and double values. create() starts an empty one, and chained
 * with* calls set a default, enum values, bounds and a multiple, which the getters read back.
 * Unset settings stay null, so they are left out of the JSON.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A "number" schema (float and double values).
 */
public class NumberType extends AnyType<NumberType> {

  @JsonProperty("default")
  private Double defaultValue;
  /**
   * Written to the JSON as "enum". It is null, not empty, until at least one value is added.
   */
  @JsonProperty("enum")
  private List<Double> allowedValues;
  private Double minimum;
  private Boolean exclusiveMinimum;
  private Double maximum;
  private Boolean exclusiveMaximum;
  private Double multipleOf;

  private NumberType() {
  }

  public static NumberType create() {
    return new NumberType();
  }

  public NumberType withDefaultValue(Double defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /**
   * Adds to the allowed values. Without any value the number is not restricted.
   */
  public NumberType withAllowedValues(double... values) {
    // Each call appends to the existing list rather than replacing it. For example, calling
    // withAllowedValues(0.5) twice gives [0.5, 0.5].
    if (values.length > 0) {
      if (allowedValues == null) {
        allowedValues = new ArrayList<>();
      }
      for (double value : values) {
        allowedValues.add(value);
      }
    }
    return this;
  }

  /**
   * Sets the bound and its exclusive flag as a pair. For example, withMaximum(1.0, true) followed
   * by withMaximum(2.0, false) leaves an inclusive maximum of 2.0.
   */
  public NumberType withMinimum(double minimum, boolean exclusive) {
    this.minimum = minimum;
    this.exclusiveMinimum = exclusive;
    return this;
  }

  public NumberType withMaximum(double maximum, boolean exclusive) {
    this.maximum = maximum;
    this.exclusiveMaximum = exclusive;
    return this;
  }

  public NumberType withMultipleOf(double multipleOf) {
    this.multipleOf = multipleOf;
    return this;
  }

  @Override
  public Double getDefaultValue() {
    return defaultValue;
  }

  /**
   * Null when any value is allowed.
   */
  public List<Double> getAllowedValues() {
    return allowedValues;
  }

  public Double getMinimum() {
    return minimum;
  }

  /**
   * The Boolean field is null until withMinimum is called, and the null check turns that case into
   * false.
   */
  public boolean getExclusiveMinimum() {
    return exclusiveMinimum != null && exclusiveMinimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  /**
   * Returns false both when the maximum is inclusive and when no maximum was ever set.
   */
  public boolean getExclusiveMaximum() {
    return exclusiveMaximum != null && exclusiveMaximum;
  }

  public Double getMultipleOf() {
    return multipleOf;
  }
}
