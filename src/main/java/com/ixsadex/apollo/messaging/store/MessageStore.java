package com.ixsadex.apollo.messaging.store;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;

/**
 * Keeps messages: every sent one when so configured, and the scheduled ones until they are sent.
 */
public interface MessageStore {

  /**
   * Keeps the message so that load can find it again by its id and type.
   */
  void save(Message message) throws MessageException;

  /**
   * The message with this id and type, null if there is none.
   */
  Message load(String id, String type) throws MessageException;

  /**
   * Removes the message that load would return for this id and type.
   */
  void delete(String id, String type) throws MessageException;
}
