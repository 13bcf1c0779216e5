package com.ixsadex.apollo.common.error;

/**
 * Error types of the blob store, registered under the "BLOB" prefix.
 */
public class BlobErrors {
  /**
   * Codes are unique only within this prefix. Reusing one here makes register throw and the class
   * fail to initialize.
   */
  public static final String COMPONENT = "BLOB";

  // 0XX - generic errors:
  public static final ErrorType General = register(0, "A blob error occurred");
  public static final ErrorType NotExist = register(1, "Blob does not exist");
  public static final ErrorType NoContent = register(2, "Blob has no content");
  public static final ErrorType TooLarge = register(3, "Blob is too large");
  public static final ErrorType WrongVersion = register(4, "Wrong version for blob");

  // 1XX - storage errors:
  public static final ErrorType IO = register(100, "Could not store or read the blob");

  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
