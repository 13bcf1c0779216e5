/*
 * Holds the settings of a solr-query stage: the extra request handlers a search may use and the
 * HTTP method used to send the query. Both are optional in JSON and are bound by Jackson through
 * the annotated constructor.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Sends the request to the collection's Solr and makes its answer the response.
 */
@JsonTypeName("solr-query")
@Annotations.Schema(type = "solr-query", title = "Query Solr",
                    description = "Sends the query to Solr and returns its answer")
public class SolrQueryStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Allowed request handlers",
                              description = "Request handlers besides 'select' that searches may use")
  private final List<String> allowedRequestHandlers;

  @Annotations.SchemaProperty(title = "HTTP method", defaultValue = "GET",
                              description = "How the query is sent to Solr")
  @Annotations.StringProperty(allowedValues = {"GET", "POST"})
  private final String httpMethod;

  /**
   * A missing allowedRequestHandlers stays null (only "select" allowed); httpMethod defaults to GET.
   */
  @JsonCreator
  public SolrQueryStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("allowedRequestHandlers") List<String> allowedRequestHandlers,
                              @JsonProperty("httpMethod") String httpMethod) {
    super(id);
    // The list is kept exactly as given, so callers of getAllowedRequestHandlers must check its
    // result for null before iterating.
    this.allowedRequestHandlers = allowedRequestHandlers;
    // Only an absent method is filled in, with GET. Any other string, including one outside the
    // schema's GET and POST list, is kept unchanged.
    this.httpMethod = httpMethod != null ? httpMethod : "GET";
  }

  @JsonProperty("allowedRequestHandlers")
  public List<String> getAllowedRequestHandlers() {
    return allowedRequestHandlers;
  }

  @JsonProperty("httpMethod")
  public String getHttpMethod() {
    return httpMethod;
  }
}
