package com.ixsadex.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A file a connector keeps for its data sources, e.g. a driver or a dictionary.
 */
public class Resource {

  private final String name;
  private final long size;

  /**
   * Both fields are fixed at creation. There is no equals, so two resources are equal only when
   * they are the same object.
   */
  @JsonCreator
  public Resource(@JsonProperty("name") String name, @JsonProperty("size") long size) {
    this.name = name;
    this.size = size;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  /**
   * Bytes.
   */
  @JsonProperty("size")
  public long getSize() {
    return size;
  }

  @Override
  public String toString() {
    return "Resource[name=" + name + ", size=" + size + "]";
  }
}
