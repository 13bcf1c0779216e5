package com.ixsadex.apollo.common.error;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A kind of error, identified by a component prefix and a code within it, e.g. "SIG-0003", with a
 * default message. Each component's types are registered once, from its *Errors class.
 */
public final class ErrorType {

  /**
   * Keyed by the unpadded "COMPONENT-code", e.g. "COL-203", not by the padded form toString
   * writes.
   */
  private static final ConcurrentMap<String, ErrorType> REGISTRY = new ConcurrentHashMap<>();

  public final String component;
  public final int code;
  public final String message;

  private ErrorType(String component, int code, String message) {
    this.component = component;
    this.code = code;
    this.message = message;
  }

  /**
   * Registers a new error type. A component and code pair can be registered only once.
   */
  public static ErrorType register(String component, int code, String message) {
    ErrorType type = new ErrorType(component, code, message);
    // putIfAbsent makes a concurrent second registration of the same pair fail rather than
    // overwrite the first.
    ErrorType previous = REGISTRY.putIfAbsent(key(component, code), type);
    if (previous != null) {
      // Called from static initializers, so this surfaces as an ExceptionInInitializerError when
      // the *Errors class loads.
      throw new IllegalArgumentException("Error type " + key(component, code) + " is already registered: " + previous);
    }
    return type;
  }

  /**
   * Turns the "COMPONENT-0042" form (see {@link RESTError#getError()}) back into an error type: the
   * registered one if there is one, else an unregistered type with the given message.
   */
  public static ErrorType valueOf(String error, String message) {
    if (error != null) {
      // The last dash splits, so a component containing dashes keeps them; "SIG-0003" gives "SIG"
      // and 3.
      int dash = error.lastIndexOf('-');
      if (dash > 0) {
        try {
          String component = error.substring(0, dash);
          int code = Integer.parseInt(error.substring(dash + 1));
          ErrorType registered = REGISTRY.get(key(component, code));
          return registered != null ? registered : new ErrorType(component, code, message);
        } catch (NumberFormatException e) {
          // not in the COMPONENT-code form, handled below
        }
      }
    }
    // Reached for null, for no dash or a leading dash, and for a non-numeric code. The whole
    // string becomes the component with code 0.
    return new ErrorType(error, 0, message);
  }

  private static String key(String component, int code) {
    return component + "-" + code;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ErrorType)) {
      return false;
    }
    ErrorType other = (ErrorType) obj;
    // The message is not compared, so an unregistered type from valueOf equals the registered type
    // of the same pair.
    return code == other.code
        && (component == null ? other.component == null : component.equals(other.component));
  }

  @Override
  public int hashCode() {
    return 31 * (component == null ? 0 : component.hashCode()) + code;
  }

  @Override
  public String toString() {
    // Codes are padded to four digits: ("COL", 203) prints "COL-0203: Config file does not exist".
    return String.format("%s-%04d: %s", component, code, message);
  }
}
