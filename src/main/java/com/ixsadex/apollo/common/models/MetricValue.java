package com.ixsadex.apollo.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One named usage metric: a gauge (a value as it is now) or a rate (a cumulative count, turned into
 * the increase since the previous report by the usage monitor).
 */
public class MetricValue {

  public enum Type {
    GAUGE, RATE
  }

  private final String name;
  private final Type type;
  /**
   * Not final, so a rate's cumulative count can be replaced by its increase: 150 at the previous
   * report and 180 now is reported as 30.
   */
  private Object value;

  @JsonCreator
  public MetricValue(@JsonProperty("name") String name, @JsonProperty("type") Type type,
                     @JsonProperty("value") Object value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public static MetricValue gauge(String name, Object value) {
    return new MetricValue(name, Type.GAUGE, value);
  }

  /**
   * Rates are counts, so this takes a long, which is stored boxed as a Long.
   */
  public static MetricValue rate(String name, long value) {
    return new MetricValue(name, Type.RATE, value);
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return name + "=" + value + (type == Type.RATE ? " (rate)" : "");
  }
}
