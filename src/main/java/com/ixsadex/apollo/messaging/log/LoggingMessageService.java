/*
 * Delivers each message by formatting its id, sender, recipients, subject and body into one log
 * entry, written at a level chosen per message. Nothing is held between calls, so shutdown has
 * nothing to do.
 */
package com.ixsadex.apollo.messaging.log;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.MessageService;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each message to this class's logger, at the level named by the message's "level"
 * parameter (trace, debug, info, warn, error; default info).
 */
public class LoggingMessageService implements MessageService {
  private static final Logger LOG = LoggerFactory.getLogger(LoggingMessageService.class);

  public LoggingMessageService(LoggingMessageServiceConfiguration config) {
  }

  @Override
  public String getServiceName() {
    return "Logging";
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("log");
  }

  @Override
  public MessageResponse send(Message message) {
    // A null sender, subject or body appears as the text "null".
    String text = "Message " + message.getId() + " from " + message.getFrom() + " to " + message.getTo()
        + ": " + message.getSubject() + "\n" + message.getBody();
    Object level = message.getParams().get("level");
    // The level name is lowercased before matching, so "WARN" logs at warn. Any unknown name, such
    // as "fatal", falls back to info.
    switch (level == null ? "info" : level.toString().toLowerCase()) {
      case "trace":
        LOG.trace(text);
        break;
      case "debug":
        LOG.debug(text);
        break;
      case "warn":
        LOG.warn(text);
        break;
      case "error":
        LOG.error(text);
        break;
      default:
        LOG.info(text);
    }
    MessageResponse response = new MessageResponse();
    // The receipt is the fixed string "logged", since the log gives no id of its own.
    response.put(message.getId(), "logged");
    return response;
  }

  @Override
  public void shutdown() {
  }
}
