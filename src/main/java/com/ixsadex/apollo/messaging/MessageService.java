package com.ixsadex.apollo.messaging;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;

import java.util.Set;

/**
 * Sends messages of the types it supports (one of "log", "smtp", "slack").
 */
public interface MessageService {

  String getServiceName();

  /**
   * MessagingService registers a built service only when this set contains the type it was built
   * for.
   */
  Set<String> getSupportedTypes();

  /**
   * Sends the message; the response holds its receipt under the message id.
   */
  MessageResponse send(Message message) throws MessageException;

  void shutdown();
}
