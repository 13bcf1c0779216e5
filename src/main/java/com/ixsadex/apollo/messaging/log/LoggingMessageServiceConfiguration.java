/*
 * Gives the "log" service a configuration type with no fields, so Jackson can read it under the
 * type name "log" and the schema can describe it. The constructor passes that same name to the
 * base class.
 */
package com.ixsadex.apollo.messaging.log;

import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The "log" message service: it has nothing to configure.
 */
@Annotations.Schema(type = "log", title = "Logging Message Service",
    description = "Writes messages to the application log, at the level in the message's \"level\" parameter (default info)")
@JsonTypeName("log")
public class LoggingMessageServiceConfiguration extends MessageServiceConfiguration {

  @JsonCreator
  public LoggingMessageServiceConfiguration() {
    super("log");
  }
}
