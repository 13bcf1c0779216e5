/*
 * Checked exception for failures during fetching; each constructor hands its message and cause
 * straight to Exception.
 */
package com.ixsadex.connectors;

/**
 * Exception encountered during the fetching phase.
 *
 */
public class FetchItemException extends Exception {
  private static final long serialVersionUID = 198765768329876234L;

  public FetchItemException(String msg) {
    super(msg);
  }

  public FetchItemException(Throwable t) {
    super(t);
  }
  
  public FetchItemException(String msg, Throwable t) {
    super(msg, t);
  }
}
