/*
 * Holds one method of a resource as plain public final fields, built by Jackson from JSON through
 * the annotated constructor. Two descriptors are equal when all six fields are equal, and the
 * parameter lists are compared through ParamNameAndClass.equals, so descriptors can be compared
 * and hashed by content. ResourceDescriptor's equality relies on this too, since it compares its
 * lists of these descriptors.
 */
package com.ixsadex.apollo.common.models;

import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Describes one method of a registered resource: its full URI template, Java method name, HTTP
 * verb, path and query parameters, and whether it takes a request entity.
 */
public class ResourceMethodDescriptor {
  public final String uri;
  public final String name;
  public final String verb;
  public final List<ParamNameAndClass> pathParams;
  public final List<ParamNameAndClass> queryParams;
  public final Boolean hasEntity;

  @JsonCreator
  public ResourceMethodDescriptor(@JsonProperty("uri") String uri,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("verb") String verb,
                                  @JsonProperty("pathParams") List<ParamNameAndClass> pathParams,
                                  @JsonProperty("queryParams") List<ParamNameAndClass> queryParams,
                                  @JsonProperty("hasEntity") Boolean hasEntity) {
    this.uri = uri;
    this.name = name;
    this.verb = verb;
    // The lists are stored as given, not copied, and may be null; a null list equals only another
    // null list.
    this.pathParams = pathParams;
    this.queryParams = queryParams;
    this.hasEntity = hasEntity;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ResourceMethodDescriptor)) {
      return false;
    }
    ResourceMethodDescriptor other = (ResourceMethodDescriptor) obj;
    // List equality is element by element in order, so the same parameters in another order give
    // unequal descriptors.
    return Objects.equals(uri, other.uri) && Objects.equals(name, other.name)
        && Objects.equals(verb, other.verb) && Objects.equals(pathParams, other.pathParams)
        && Objects.equals(queryParams, other.queryParams) && Objects.equals(hasEntity, other.hasEntity);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal descriptors hash alike.
    return Objects.hash(uri, name, verb, pathParams, queryParams, hasEntity);
  }

  @Override
  public String toString() {
    // Gives e.g. "GET /v1/items/{id} (getItem)"; parameters and hasEntity are left out.
    return verb + " " + uri + " (" + name + ")";
  }

  /**
   * A parameter name and the simple name of its Java type, e.g. ("id", "String").
   */
  public static class ParamNameAndClass {
    public final String name;
    public final String className;

    @JsonCreator
    public ParamNameAndClass(@JsonProperty("name") String name, @JsonProperty("className") String className) {
      this.name = name;
      this.className = className;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof ParamNameAndClass)) {
        return false;
      }
      ParamNameAndClass other = (ParamNameAndClass) obj;
      // Both the name and the type name must match; a null matches only null.
      return Objects.equals(name, other.name) && Objects.equals(className, other.className);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, className);
    }
  }
}
