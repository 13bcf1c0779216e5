package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Makes the pipeline's Camel route leave for an external endpoint and, optionally, go on from
 * another one. The pipeline engine handles it itself instead of running a stage: with an escape
 * URI the exchange is marshalled and sent there; with a return URI the rest of the pipeline is
 * consumed from that endpoint.
 */
@JsonTypeName("camel-escape-route")
@Schema(type = "camel-escape-route",
        title = "Camel Escape Route",
        description = "Send the documents to a Camel endpoint and continue the pipeline from another one")
public class CamelEscapeRouteConfig extends StageConfig {

  /**
   * A Camel endpoint URI, used as given.
   */
  @SchemaProperty(title = "Escape URI", description = "Camel endpoint the documents are sent to")
  private final String escapeUri;

  @SchemaProperty(title = "Return URI", description = "Camel endpoint the rest of the pipeline reads from")
  private final String returnUri;

  @JsonCreator
  public CamelEscapeRouteConfig(@JsonProperty("id") String id,
                                @JsonProperty("escapeUri") String escapeUri,
                                @JsonProperty("returnUri") String returnUri) {
    super(id);
    // Both URIs stay null when not given. The escape and the return each happen only when their
    // URI is set, so either can be used alone.
    this.escapeUri = escapeUri;
    this.returnUri = returnUri;
  }

  @JsonProperty("escapeUri")
  public String getEscapeUri() {
    return escapeUri;
  }

  @JsonProperty("returnUri")
  public String getReturnUri() {
    return returnUri;
  }
}
