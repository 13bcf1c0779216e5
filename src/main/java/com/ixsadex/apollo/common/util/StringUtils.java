package com.ixsadex.apollo.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

  private StringUtils() {}

  /**
   * Splits a comma-separated string into its trimmed, non-empty items: "a, b,,c" gives [a, b, c].
   */
  public static List<String> toList(String s) {
    List<String> list = new ArrayList<>();
    // s must not be null; an empty or all-comma string gives an empty list.
    for (String item : s.split(",")) {
      if (!item.trim().isEmpty()) {
        list.add(item.trim());
      }
    }
    return list;
  }
}
