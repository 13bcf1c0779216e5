/*
 * Sends query messages through the SMTP message service. It passes the SMTP username and password
 * from the stage config as service parameters and receives the messaging client through the
 * startup-ready hook.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.pipeline.index.config.message.SMTPMessageStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class SMTPQueryMessageStage extends AbstracQueryMessageStage<SMTPMessageStageConfig> {
  private transient static Logger log = LoggerFactory.getLogger(SMTPQueryMessageStage.class);

  @Inject
  public SMTPQueryMessageStage() {}

  /**
   * Supplies the client that the inherited process method needs; a message sent before this runs
   * would hit a null msgResource.
   */
  @WhenReady
  public void whenReady(MessagingClientResource msgResource) {
    this.msgResource = msgResource;
  }

  @Override
  public Class<SMTPMessageStageConfig> getStageConfigClass() {
    return SMTPMessageStageConfig.class;
  }

  @Override
  protected Map<String, Object> getMessageServiceParams(SMTPMessageStageConfig config) {
    // A HashMap is used, so both keys are present even when the config returns null for the user
    // or the password.
    Map<String, Object> result = new HashMap<>();
    result.put("smtp.username", config.getSmtpUser());
    result.put("smtp.password", config.getSmtpPassword());
    return result;
  }
}
