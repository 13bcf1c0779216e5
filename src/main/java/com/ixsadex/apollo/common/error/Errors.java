/*
 * Error types shared across services, each registered into ErrorType's common registry when this
 * class initializes. Registering a code twice throws IllegalArgumentException, so codes within
 * this class must stay unique.
 */
package com.ixsadex.apollo.common.error;

/**
 * Error types shared by all services, registered under the "GEN" prefix.
 */
public class Errors {
  public static final String COMPONENT = "GEN";

  // 0XX - generic errors:
  public static final ErrorType Unknown = register(0, "An unknown error occurred");
  public static final ErrorType General = register(1, "An error occurred");
  public static final ErrorType WebApplication = register(2, "The request could not be processed");

  // 1XX - JSON errors:
  public static final ErrorType JsonParse = register(100, "Could not parse JSON");
  public static final ErrorType JsonMapping = register(101, "Could not map JSON to the expected type");
  public static final ErrorType JsonGenerate = register(102, "Could not generate JSON");
  public static final ErrorType JsonUnknown = register(103, "An unknown JSON processing error occurred");

  // 2XX - ZooKeeper errors:
  public static final ErrorType ZooKeeper = register(200, "ZooKeeper error");
  public static final ErrorType ZKPersistence = register(201, "Could not store or read data in ZooKeeper");

  /**
   * Pairs each code with COMPONENT; JsonParse then prints as "GEN-0100: Could not parse JSON".
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
