/*
 * A "boolean" schema whose only setting beyond AnyType is an optional default, which is written to
 * the JSON as "default".
 */
package com.ixsadex.apollo.pipeline.schema;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A "boolean" schema.
 */
public class BooleanType extends AnyType<BooleanType> {

  @JsonProperty("default")
  private Boolean defaultValue;

  private BooleanType() {
  }

  public static BooleanType create() {
    return new BooleanType();
  }

  public BooleanType withDefaultValue(Boolean defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /**
   * Narrows AnyType's default to Boolean. Returns null until withDefaultValue is given a value.
   */
  @Override
  public Boolean getDefaultValue() {
    return defaultValue;
  }
}
