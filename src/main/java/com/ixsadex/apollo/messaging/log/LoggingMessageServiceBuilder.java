/*
 * Builds logging message services for the "log" type. This is the type MessagingService looks for
 * among stored configurations to decide whether to add a default
 * LoggingMessageServiceConfiguration at startup.
 */
package com.ixsadex.apollo.messaging.log;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class LoggingMessageServiceBuilder implements MessageServiceBuilder {

  @Override
  public MessageService build(MessageServiceConfiguration config) throws MessageException {
    // The configuration must be a LoggingMessageServiceConfiguration; any other class fails the
    // cast.
    return new LoggingMessageService((LoggingMessageServiceConfiguration) config);
  }

  @Override
  public Set<String> getSupportedTypes() {
    // Must match the "log" literal that MessagingService checks, or a default logging service
    // would be added on every start.
    return Collections.singleton("log");
  }

  @Override
  public Class<? extends MessageServiceConfiguration> getConfigClass() {
    return LoggingMessageServiceConfiguration.class;
  }
}
