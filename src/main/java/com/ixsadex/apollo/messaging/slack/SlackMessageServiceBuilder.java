/*
 * Builds Slack message services for the "slack" type, using SlackConfiguration as the class that
 * MessagingService turns into the validation schema.
 */
package com.ixsadex.apollo.messaging.slack;

import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class SlackMessageServiceBuilder implements MessageServiceBuilder {

  @Override
  public MessageService build(MessageServiceConfiguration config) {
    // Unlike the other builders, this one declares no MessageException, so a bad configuration
    // surfaces only as a ClassCastException from the cast.
    return new SlackMessageService((SlackConfiguration) config);
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("slack");
  }

  @Override
  public Class<? extends MessageServiceConfiguration> getConfigClass() {
    return SlackConfiguration.class;
  }
}
