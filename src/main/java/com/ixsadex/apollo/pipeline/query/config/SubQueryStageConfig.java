/*
 * Holds the settings of a sub-query stage: the target collection, request handler and HTTP method,
 * the context key for the answer, fixed parameters and headers, the names of request parameters to
 * copy and the context keys of result lists to send. Jackson builds it through the annotated
 * constructor and writes it back through the getters. The constructor defaults the handler to
 * "select", the method to GET and the parameter and header lists to empty. It keeps collectionId,
 * key, parentParams and rollupKeys as given.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Runs a second query against a collection and keeps its parsed answer in the pipeline context
 * under key. Its parameters are the parent request's parentParams, one per rollup key (a list of
 * document results in the context), then params.
 */
@JsonTypeName("sub-query")
@Annotations.Schema(type = "sub-query", title = "Sub-Query",
                    description = "Queries a collection and keeps the answer in the pipeline context")
public class SubQueryStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Collection", required = true)
  private final String collectionId;

  @Annotations.SchemaProperty(title = "Request handler", defaultValue = "select")
  private final String handler;

  @Annotations.SchemaProperty(title = "HTTP method", defaultValue = "GET")
  @Annotations.StringProperty(allowedValues = {"GET", "POST"})
  private final String method;

  @Annotations.SchemaProperty(title = "Context key", required = true,
                              description = "Where the answer is kept in the pipeline context")
  private final String key;

  @Annotations.SchemaProperty(title = "Parameters")
  private final List<KeyValue> params;

  @Annotations.SchemaProperty(title = "Headers")
  private final List<KeyValue> headers;

  @Annotations.SchemaProperty(title = "Parameters copied from the request")
  private final List<String> parentParams;

  @Annotations.SchemaProperty(title = "Rollup keys",
                              description = "Context keys of document result lists sent as parameters of the same name")
  private final List<String> rollupKeys;

  @JsonCreator
  public SubQueryStageConfig(@JsonProperty("id") String id,
                             @JsonProperty("collectionId") String collectionId,
                             @JsonProperty("handler") String handler,
                             @JsonProperty("method") String method,
                             @JsonProperty("key") String key,
                             @JsonProperty("params") List<KeyValue> params,
                             @JsonProperty("headers") List<KeyValue> headers,
                             @JsonProperty("parentParams") List<String> parentParams,
                             @JsonProperty("rollupKeys") List<String> rollupKeys) {
    super(id);
    // collectionId and key are required in the schema but are stored as given, so they are null
    // when absent.
    this.collectionId = collectionId;
    // handler and method fall back to the schema's defaults; for example, {} gives handler
    // "select" and method "GET". The method string is not checked against the GET and POST list.
    this.handler = handler != null ? handler : "select";
    this.method = method != null ? method : "GET";
    this.key = key;
    // params and headers become empty lists when absent, so their getters never return null.
    this.params = params != null ? params : Collections.<KeyValue>emptyList();
    this.headers = headers != null ? headers : Collections.<KeyValue>emptyList();
    // Unlike params and headers, parentParams and rollupKeys are not defaulted, so an absent field
    // stays null. Readers of these two getters must check for null before iterating.
    this.parentParams = parentParams;
    this.rollupKeys = rollupKeys;
  }

  @JsonProperty("collectionId")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("handler")
  public String getHandler() {
    return handler;
  }

  @JsonProperty("method")
  public String getMethod() {
    return method;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("params")
  public List<KeyValue> getParams() {
    return params;
  }

  @JsonProperty("headers")
  public List<KeyValue> getHeaders() {
    return headers;
  }

  @JsonProperty("parentParams")
  public List<String> getParentParams() {
    return parentParams;
  }

  @JsonProperty("rollupKeys")
  public List<String> getRollupKeys() {
    return rollupKeys;
  }
}
