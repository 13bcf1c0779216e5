package com.ixsadex.apollo.common.util;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unchecked casts and conversions between loosely typed values.
 */
public class TypeUtils {

  private TypeUtils() {
  }

  /**
   * The same optional, seen as holding the caller's type; a wrong type shows up where the value is
   * used.
   */
  @SuppressWarnings("unchecked")
  public static <T> Optional<T> castable(Optional<?> optional) {
    return (Optional<T>) optional;
  }

  @SuppressWarnings("unchecked")
  public static <T> T convertInstanceOfObject(Object object) {
    // Nothing is checked here; a wrong type fails with ClassCastException where the caller uses
    // the result.
    return (T) object;
  }

  /**
   * The string form of each element, e.g. of the list a configuration property gives.
   */
  public static Collection<String> toStringCollection(Collection<?> values) {
    List<String> strings = new ArrayList<>(values.size());
    for (Object value : values) {
      // A null element stays null rather than becoming the text "null".
      strings.add(value == null ? null : value.toString());
    }
    return strings;
  }
}
