package com.ixsadex.apollo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UUIDUtils {

  private UUIDUtils() {}

  /**
   * The name-based (type 3) UUID of the string's UTF-8 bytes, so the same string always gives the
   * same id.
   */
  public static String getUUIDString(String s) {
    // UTF-8 is fixed so that the id does not depend on the platform charset.
    return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString();
  }
}
