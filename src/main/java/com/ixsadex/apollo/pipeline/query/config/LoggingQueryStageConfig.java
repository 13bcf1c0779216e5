/*
 * Holds the single detailed flag of a logging stage, read and written as JSON by Jackson.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Logs the message, and with detailed also the pipeline context.
 */
@JsonTypeName("logging")
@Annotations.Schema(type = "logging", title = "Log", description = "Logs the query message")
public class LoggingQueryStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Detailed", defaultValue = "false",
                              description = "Log the pipeline context too")
  private final boolean detailed;

  @JsonCreator
  public LoggingQueryStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("detailed") Boolean detailed) {
    super(id);
    // The flag comes in as a Boolean so that an absent field arrives as null, and the null check
    // turns that into false before unboxing. For example, {} gives false and {"detailed": true}
    // gives true.
    this.detailed = detailed != null && detailed;
  }

  @JsonProperty("detailed")
  public boolean getDetailed() {
    return detailed;
  }
}
