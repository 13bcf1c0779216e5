/*
 * Configures a stage that posts a message to Slack. It adds no settings of its own: every JSON
 * property goes to MessageStageConfig, and the class only reports "slack" as its supported type.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Posts a message to the Slack channels in "to" through the "slack" message service.
 */
@JsonTypeName("slack-message")
@Annotations.Schema(type = "slack-message", title = "Slack Message", description = "Posts a message to Slack through the messaging service")
public class SlackMessageStageConfig extends MessageStageConfig {

  /**
   * Jackson builds the config through this constructor, and absent properties are passed on as
   * null.
   */
  @JsonCreator
  public SlackMessageStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("to") List<String> to,
                                 @JsonProperty("from") String from,
                                 @JsonProperty("subject") String subject,
                                 @JsonProperty("body") String body,
                                 @JsonProperty("errorKey") String errorKey,
                                 @JsonProperty("responseKey") String responseKey) {
    super(id, to, from, subject, body, errorKey, responseKey);
  }

  @Override
  public String getSupportedType() {
    // This is not the JSON type name "slack-message". That name tags the config, while this value
    // names the message service type.
    return "slack";
  }
}
