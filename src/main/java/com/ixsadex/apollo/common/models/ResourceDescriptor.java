package com.ixsadex.apollo.common.models;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Describes a registered resource: the payload of its service-discovery instance and the answer of
 * the introspection service. baseApiUri is the part of uri up to and including the API version
 * (e.g. "/v1").
 */
public class ResourceDescriptor {
  public final String name;
  public final String uri;
  public final String baseApiUri;
  public final List<ResourceMethodDescriptor> methods;

  /**
   * methods is a list of {@link ResourceMethodDescriptor}; resources that are not JAX-RS services
   * (e.g. the Spark master) pass an empty list of any type. A null list becomes an empty one.
   */
  @SuppressWarnings("unchecked")
  public ResourceDescriptor(String name, String uri, String baseApiUri, List<?> methods) {
    this.name = name;
    this.uri = uri;
    this.baseApiUri = baseApiUri;
    // The list is cast, not copied, so later changes by the caller show here and in equals and
    // hashCode.
    this.methods = methods == null
        ? Collections.<ResourceMethodDescriptor>emptyList()
        : (List<ResourceMethodDescriptor>) methods;
  }

  /**
   * JSON entry point; declares the element type of methods for Jackson.
   */
  @JsonCreator
  private static ResourceDescriptor fromJson(@JsonProperty("name") String name,
                                             @JsonProperty("uri") String uri,
                                             @JsonProperty("baseApiUri") String baseApiUri,
                                             @JsonProperty("methods") List<ResourceMethodDescriptor> methods) {
    return new ResourceDescriptor(name, uri, baseApiUri, methods);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ResourceDescriptor)) {
      return false;
    }
    ResourceDescriptor other = (ResourceDescriptor) obj;
    // Because the constructor turns a null list into an empty one, a null list and an empty list
    // compare equal. Lists compare element by element, in order.
    return Objects.equals(name, other.name) && Objects.equals(uri, other.uri)
        && Objects.equals(baseApiUri, other.baseApiUri) && Objects.equals(methods, other.methods);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals; change both together.
    return Objects.hash(name, uri, baseApiUri, methods);
  }

  @Override
  public String toString() {
    return "ResourceDescriptor [name=" + name + ", uri=" + uri + ", baseApiUri=" + baseApiUri
        + ", methods=" + methods + "]";
  }
}
