package com.ixsadex.apollo.common.models;

/**
 * A configuration property's value as one configuration source (the location) holds it.
 */
public class PropertyLocation {
  /**
   * Any type; it is not turned into a string here.
   */
  private final Object value;
  private final String location;

  public PropertyLocation(Object value, String location) {
    this.value = value;
    this.location = location;
  }

  public Object getValue() {
    return value;
  }

  public String getLocation() {
    return location;
  }

  @Override
  public String toString() {
    return location + "=" + value;
  }
}
