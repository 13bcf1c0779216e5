/*
 * Builds SMTP message services for the single "smtp" type. MessagingService generates the
 * configuration schema from SMTPConfiguration and calls build only after the configuration has
 * passed that schema check.
 */
package com.ixsadex.apollo.messaging.email;

import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.messaging.MessageService;
import com.ixsadex.apollo.messaging.MessageServiceBuilder;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.Set;

/**
 * multiple = true adds this class to the set of MessageServiceBuilder implementations injected
 * into MessagingService.
 */
@AutoBindSingleton(baseClass = MessageServiceBuilder.class, multiple = true)
public class SMTPMessageServiceBuilder implements MessageServiceBuilder {

  @Override
  public MessageService build(MessageServiceConfiguration config) throws MessageException {
    // The cast relies on the configuration being an SMTPConfiguration; any other class throws
    // ClassCastException here.
    return new SMTPMessageService((SMTPConfiguration) config);
  }

  @Override
  public Set<String> getSupportedTypes() {
    return Collections.singleton("smtp");
  }

  @Override
  public Class<? extends MessageServiceConfiguration> getConfigClass() {
    return SMTPConfiguration.class;
  }
}
