/*
 * Carries a query's parameters, headers and HTTP method. Parameters live twice: initialParams is a
 * read-only wrapper of what was passed in, while mutableParams gets its own entries and is the map
 * every accessor reads and edits. Jackson writes headers, params and httpMethod, and create
 * rebuilds an instance from them.
 */
package com.ixsadex.apollo.pipeline.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;

/**
 * Field auto-detection is off, so the public initialParams field is not written; only annotated
 * members and getters are.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Request {
  /**
   * Shared read-only empty map, used for initialParams or headers when the constructor gets null.
   */
  private static final MultivaluedMap<String, String> EmptyParams = new ImmutableMultivaluedMap<String, String>(new MultivaluedHashMap<String, String>());

  public final MultivaluedMap<String, String> initialParams;

  @JsonProperty("headers")
  public final MultivaluedMap<String, String> headers;
  private final String httpMethod;
  private final MultivaluedMap<String, String> mutableParams = new MultivaluedHashMap<>();

  public Request(MultivaluedMap<String, String> queryParams, MultivaluedMap<String, String> headers, String httpMethod) {
    if (queryParams != null) {
      this.initialParams = new ImmutableMultivaluedMap<String, String>(queryParams);
      this.mutableParams.putAll(queryParams);
    } else {
      this.initialParams = EmptyParams;
    }
    if (headers != null) {
      this.headers = new ImmutableMultivaluedMap<String, String>(headers);
    } else {
      this.headers = EmptyParams;
    }
    this.httpMethod = httpMethod;
  }

  @JsonCreator
  public static Request create(@JsonProperty("initialParams") MultivaluedHashMap initialParams,
                               @JsonProperty("headers") MultivaluedHashMap headers,
                               @JsonProperty("params") MultivaluedHashMap params,
                               @JsonProperty("httpMethod") String httpMethod) {
    // The constructor copies initialParams into mutableParams, then putAll replaces whole lists
    // per key: initialParams q=[a], r=[x] with params q=[b] gives q=[b], r=[x].
    Request request = new Request(initialParams, headers, httpMethod);
    if (params != null) {
      request.mutableParams.putAll(params);
    }
    return request;
  }

  public void addParam(String field, String value) {
    mutableParams.add(field, value);
  }

  public void putSingleParam(String field, String value) {
    mutableParams.putSingle(field, value);
  }


  public void putSingleParamIfAbsent(String field, String value) {
    // Locking makes the containsKey check and putSingle one step for threads that lock the same
    // map.
    synchronized (mutableParams) {
      if (!mutableParams.containsKey(field)) {
        mutableParams.putSingle(field, value);
      }
    }
  }

  public void putParams(String field, List<String> value) {
    // Copying the list keeps later changes to the caller's list out of this request.
    mutableParams.put(field, new ArrayList<>(value));
  }

  public void putAll(MultivaluedMap<String, String> newParams) {
    mutableParams.putAll(newParams);
  }

  public void clearParams() {
    mutableParams.clear();
  }

  public boolean hasParam(String field) {
    return mutableParams.containsKey(field);
  }

  @JsonIgnore
  public Collection<String> getParam(String field) {
    List<String> values = mutableParams.get(field);
    if (values == null) {
      // A missing field yields an empty list, never null; a present one comes back as a read-only
      // view.
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(values);
  }

  @JsonIgnore
  public String getFirstParam(String field) {
    return mutableParams.getFirst(field);
  }

  public Collection<String> removeParam(String field) {
    return mutableParams.remove(field);
  }

  public String getFirstFieldValue(String fieldName) {
    // Unlike getFirstParam, a missing field throws NullPointerException and an empty list throws
    // IndexOutOfBoundsException.
    return mutableParams.get(fieldName).get(0);
  }

  @JsonProperty("params")
  public MultivaluedMap<String, String> getParams() {
    // Returns the live map, so edits through it change this request.
    return mutableParams;
  }

  @JsonProperty("httpMethod")
  public String getHttpMethod() {
    return httpMethod;
  }
}
