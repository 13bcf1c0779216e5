package com.ixsadex.apollo.common.models;

/**
 * A message could not be sent, scheduled, stored or loaded, or a message service not be set up.
 */
public class MessageException extends Exception {
  /**
   * Exception is Serializable, so the version is fixed here.
   */
  private static final long serialVersionUID = 1L;

  public MessageException(String message) {
    super(message);
  }

  public MessageException(Throwable cause) {
    super(cause);
  }

  public MessageException(String message, Throwable cause) {
    super(message, cause);
  }
}
