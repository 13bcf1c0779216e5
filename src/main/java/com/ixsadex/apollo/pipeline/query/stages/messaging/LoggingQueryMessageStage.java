/*
 * Sends query messages through the logging message service, passing the configured log level as
 * its only service parameter.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.pipeline.index.config.message.LoggingMessageStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;

@Stage
public class LoggingQueryMessageStage extends AbstracQueryMessageStage<LoggingMessageStageConfig> {

  @Inject
  public LoggingQueryMessageStage() {}

  /**
   * Called once startup is ready; it must run before process, which dereferences msgResource.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(LoggingMessageStageConfig config) {
    // Returns an immutable one-entry map keyed "level", so callers cannot add further parameters
    // to it.
    return Collections.<String, Object>singletonMap("level", config.getLogLevel());
  }

  @Override
  public Class<LoggingMessageStageConfig> getStageConfigClass() {
    return LoggingMessageStageConfig.class;
  }
}
