package com.ixsadex.connectors;

/**
 * A failure of a connector, its jobs or its fetchers.
 */
public class ConnectorException extends Exception {
  /**
   * Fixed, since the class adds no fields of its own.
   */
  private static final long serialVersionUID = 1L;

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(Throwable cause) {
    super(cause);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
