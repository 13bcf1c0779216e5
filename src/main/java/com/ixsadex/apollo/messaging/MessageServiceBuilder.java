package com.ixsadex.apollo.messaging;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;

import java.util.Set;

/**
 * Makes the message service of its types from a configuration of its config class.
 */
public interface MessageServiceBuilder {

  MessageService build(MessageServiceConfiguration config) throws MessageException;

  Set<String> getSupportedTypes();

  /**
   * MessagingService generates the configuration schema from this class and validates
   * configurations against it.
   */
  Class<? extends MessageServiceConfiguration> getConfigClass();
}
