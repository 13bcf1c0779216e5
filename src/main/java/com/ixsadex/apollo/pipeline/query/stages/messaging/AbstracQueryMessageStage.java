/*
 * Turns each query request into one outgoing message and sends it through the messaging client.
 * The recipient, sender, subject and body come from templates in the stage config, rendered
 * against the current request and pipeline context. Subclasses supply service-specific parameters
 * and must set msgResource before process runs. The send outcome is written to context properties
 * under config-defined keys, and the query request is returned unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages.messaging;

import com.ixsadex.apollo.client.resources.MessagingClientResource;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.config.message.MessageStageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstracQueryMessageStage<MSC extends MessageStageConfig> extends QueryStage<MSC> {

  private transient static Logger log = LoggerFactory.getLogger(AbstracQueryMessageStage.class);

  /**
   * Injected by sub classes.
   */
  protected MessagingClientResource msgResource;

  protected AbstracQueryMessageStage() {
  }

  /**
   * Override to provide message service specific parameters
   * @param config The config
   * @return Some parameters
   */
  protected abstract Map<String, Object> getMessageServiceParams(MSC config);

  @Override
  public QueryRequestAndResponse process(PipelineContext context, MSC config, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    // Each call gets a fresh random UUID as its message id, so repeated runs on the same request
    // produce distinct messages. The seventh constructor argument is passed as null.
    Message msg = new Message(UUID.randomUUID().toString(), config.getSupportedType(),
            renderTemplate(config.getTo(), message, context),
            renderTemplate(config.getFrom(), message, context),
            renderTemplate(config.getMessageSubjectTemplate(), message, context),
            renderTemplate(config.getMessageBodyTemplate(), message, context),
            null, getMessageServiceParams(config));
    // The single message is wrapped in a one-element list to match the batch-oriented send API.
    MessageResponse response = msgResource.send(Collections.singletonList(msg));
    // The response is stored in the context so later stages can use it
    if (response != null) {
      log.debug("Response for message {} has error code: {}", msg.getId(), response.getErrorCode());
      // A non-zero error code is treated as a failed send: it is logged with the error throwable,
      // and the error key is set to true. This code never resets that key to false.
      if (response.getErrorCode() != 0) {
        log.warn("Error sending message: " + message + " Code: " + response.getErrorCode() + " Error Msg: " + response.getErrorMessage(), response.getErrorThrowable());
        context.setProperty(config.getErrorKey(), true);

      }
    }
    // The response is stored even when it is null, so later stages reading the response key must
    // handle null.
    context.setProperty(config.getResponseKey(), response);

    return message;

  }
}
