/*
 * Defines the signals error types as static constants, each registered once through
 * ErrorType.register under component code "SIG" when the class initializes.
 */
package com.ixsadex.apollo.service.signal;

import com.ixsadex.apollo.common.error.ErrorType;

public class SignalErrors {
  public static final String COMPONENT = "SIG";

  // 0XX - generic errors:
  public static final ErrorType Unknown = register(0, "An unknown signals error occurred");
  public static final ErrorType SignalTypeNotSupported = register(1, "Signal type not supported");
  public static final ErrorType SignalRetrieve = register(2, "Tried to retrieve a signal payload");
  public static final ErrorType CollectionNotFound = register(3, "Cannot send signals to unknown collection");
  public static final ErrorType SignalsNotEnabled = register(4, "Signal capture is not enabled for this collection");

  /**
   * All constants go through this helper so they share COMPONENT, with codes 0 to 4 distinct
   * within it.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
