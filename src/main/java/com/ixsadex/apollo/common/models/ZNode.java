/*
 * Models one node of a path tree as its path, its string data and a list of child nodes of the
 * same type, read and written by Jackson through the annotated constructor and getters.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * ZNode represents a single path with nested children and the data at that path
 */
public class ZNode {
  public final String path;
  public List<ZNode> children;
  public final String data;

  @JsonCreator
  public ZNode(@JsonProperty("path") String path, @JsonProperty("children") List<ZNode> children, @JsonProperty("data") String data) {
    this.path = path;
    this.children = children;
    this.data = data;
  }

  /**
   * Leaves children null rather than empty, so callers must check before iterating.
   */
  public ZNode(String path, String data) {
    this(path, null, data);
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  @JsonProperty("children")
  public List<ZNode> getChildren() {
    return children;
  }

  @JsonProperty("data")
  public String getData() {
    return data;
  }

  @Override
  public String toString() {
    return "Path: '"+ path + "'\n" +
            " data: '"+ data + "'\n" +
            " children: '"+ children + "'\n";
  }
}
