package com.ixsadex.apollo.rest;

/**
 * The version an If-Match header asks for. JAX-RS builds it from the header text with
 * {@link #valueOf(String)}; a client proxy sends {@link #toString()} back as the header.
 */
public class IfMatchHeader {

  /**
   * Version -1: no particular version is required.
   */
  public static final IfMatchHeader DEFAULT = new IfMatchHeader(-1L);

  private final long version;

  private IfMatchHeader(long version) {
    this.version = version;
  }

  /**
   * Parses a version with or without quotes and with an optional weak marker, e.g. "3", "\"3\"",
   * "W/\"3\"" (the ETag form the resources send); "*" means any version (-1).
   *
   * @throws IllegalArgumentException if the text holds no integer version
   */
  public static IfMatchHeader valueOf(String header) {
    String value = header.trim();
    // The weak marker is dropped before the quotes, so W/"3" becomes "3" and then 3.
    if (value.startsWith("W/")) {
      value = value.substring(2);
    }
    // The length check keeps a lone quote from reaching substring(1, 0). That text fails the parse
    // instead.
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1).trim();
    }
    if (value.equals("*")) {
      return DEFAULT;
    }
    try {
      return new IfMatchHeader(Long.parseLong(value));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid If-Match version: " + header, e);
    }
  }

  public int toInt() {
    // Narrows to int, so a version above 2147483647 wraps around.
    return (int) version;
  }

  public long toLong() {
    return version;
  }

  @Override
  public String toString() {
    // The output is always quoted, so valueOf gives the same version back. DEFAULT is sent as
    // "-1", not "*".
    return "\"" + version + "\"";
  }
}
