package com.ixsadex.apollo.common.chars;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An immutable char sequence kept as UTF-8 bytes, which takes less memory than a String for the
 * mostly ASCII keys held in large caches. It equals any char sequence with the same characters
 * and hashes like the String of them.
 */
public final class BytesCharSequence implements CharSequence, Serializable {

  /**
   * Only the bytes and the hash are kept; every String view is decoded again from them.
   */
  private final byte[] bytes;
  private final int hash;

  public BytesCharSequence(CharSequence chars) {
    String s = chars.toString();
    this.bytes = s.getBytes(StandardCharsets.UTF_8);
    // Computed once from the String, so hashCode matches String.hashCode of the same characters,
    // e.g. a HashMap<CharSequence, ...> finds the entry from either form.
    this.hash = s.hashCode();
  }

  /**
   * Null for null, the same instance for a BytesCharSequence, else the bytes of String.valueOf(o).
   */
  public static BytesCharSequence of(Object o) {
    if (o == null) {
      return null;
    }
    if (o instanceof BytesCharSequence) {
      return (BytesCharSequence) o;
    }
    return new BytesCharSequence(String.valueOf(o));
  }

  @Override
  public int length() {
    // Each call decodes the whole byte array into a new String, so length, charAt and subSequence
    // cost O(n) each.
    return toString().length();
  }

  @Override
  public char charAt(int index) {
    return toString().charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return toString().subSequence(start, end);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof BytesCharSequence) {
      // Same characters give the same UTF-8 bytes, so comparing bytes needs no decoding.
      return Arrays.equals(bytes, ((BytesCharSequence) o).bytes);
    }
    return o instanceof CharSequence && toString().contentEquals((CharSequence) o);
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public String toString() {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
