/*
 * Sends query messages through the Slack message service, which takes no extra service parameters;
 * all content comes from the templates that the shared base stage renders.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.pipeline.index.config.message.SlackMessageStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.Collections;
import java.util.Map;

@Stage
public class SlackQueryMessageStage extends AbstracQueryMessageStage<SlackMessageStageConfig> {

  @Inject
  public SlackQueryMessageStage() {
  }

  /**
   * Injects the messaging client after startup; process relies on it being set first.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(SlackMessageStageConfig config) {
    // An immutable empty map, so no Slack-specific parameters reach the messaging service.
    return Collections.emptyMap();
  }

  @Override
  public Class<SlackMessageStageConfig> getStageConfigClass() {
    return SlackMessageStageConfig.class;
  }
}
