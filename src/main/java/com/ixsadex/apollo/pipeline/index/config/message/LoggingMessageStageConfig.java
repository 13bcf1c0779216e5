/*
 * Concrete message stage config for logging: it passes the shared message fields to
 * MessageStageConfig unchanged, adds a log level, and names log as the message service type it
 * needs.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Sends a message to the "log" message service, which writes it to the log at logLevel.
 */
@JsonTypeName("log-message")
@Annotations.Schema(type = "log-message", title = "Log Message", description = "Writes a message to the log through the messaging service")
public class LoggingMessageStageConfig extends MessageStageConfig {

  /**
   * The schema lists five lowercase level names, but the constructor does not check against them,
   * so whatever string arrives is kept as it is.
   */
  @Annotations.SchemaProperty(title = "Log Level", defaultValue = "info")
  @Annotations.StringProperty(allowedValues = {"trace", "debug", "info", "warn", "error"})
  private final String logLevel;

  @JsonCreator
  public LoggingMessageStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty("to") List<String> to,
                                   @JsonProperty("from") String from,
                                   @JsonProperty("subject") String subject,
                                   @JsonProperty("body") String body,
                                   @JsonProperty("errorKey") String errorKey,
                                   @JsonProperty("responseKey") String responseKey,
                                   @JsonProperty("logLevel") String logLevel) {
    super(id, to, from, subject, body, errorKey, responseKey);
    // Only null falls back to info; any other string, the empty string included, is kept.
    this.logLevel = logLevel != null ? logLevel : "info";
  }

  @Override
  public String getSupportedType() {
    // Fixed by the class and never read from JSON, since the base class marks this getter
    // JsonIgnore.
    return "log";
  }

  @JsonProperty("logLevel")
  public String getLogLevel() {
    return logLevel;
  }
}
