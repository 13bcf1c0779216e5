/*
 * Builds an "array" schema whose items all follow one schema. Each static factory fixes both the
 * items schema and the Java type parameter, so the two always agree. The fluent with* methods then
 * set optional limits, and AnyType's NON_NULL inclusion leaves any limit that was never set out of
 * the JSON.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.List;
import java.util.Map;

/**
 * An "array" schema whose items all follow one schema.
 *
 * @param <T> the Java type of the items
 */
public class ArrayType<T> extends AnyType<ArrayType<T>> {

  /**
   * Each factory sets the items schema. The private no-argument constructor leaves it null.
   */
  private AnyType items;
  /**
   * These fields are wrapper types rather than primitives, so a limit that was never set stays
   * null instead of 0 or false.
   */
  private Integer minItems;
  private Integer maxItems;
  private Boolean uniqueItems;

  private ArrayType() {
  }

  private ArrayType(AnyType items) {
    this.items = items;
  }

  public static ArrayType<String> createStringArray(StringType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Long> createIntegerArray(IntegerType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Double> createNumberArray(NumberType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Boolean> createBooleanArray(BooleanType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Map<String, Object>> createObjectArray(ObjectType items) {
    return new ArrayType<>(items);
  }

  /**
   * Nests arrays one level deeper. For example, items of type ArrayType<String> give an
   * ArrayType<List<String>>.
   */
  public static <I> ArrayType<List<I>> createArrayArray(ArrayType<I> items) {
    return new ArrayType<>(items);
  }

  public ArrayType<T> withMinItems(int minItems) {
    this.minItems = minItems;
    return this;
  }

  public ArrayType<T> withMaxItems(int maxItems) {
    this.maxItems = maxItems;
    return this;
  }

  public ArrayType<T> withUniqueItems(boolean uniqueItems) {
    this.uniqueItems = uniqueItems;
    return this;
  }

  public AnyType getItems() {
    return items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public Integer getMaxItems() {
    return maxItems;
  }
}
