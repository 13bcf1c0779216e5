package com.ixsadex.apollo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Text clean-up of queries, titles and field names.
 */
public class QueryUtils {

  private QueryUtils() {
  }

  /**
   * Replaces every character that is not a letter, a digit or '_' (and '*' or '?' when
   * keepWildcards) by a space, collapses runs of whitespace into one space and trims; lowerCase
   * also lower-cases the result. E.g. cleanup("Page-Title: (Foo)", false, false) gives
   * "Page Title Foo".
   */
  public static String cleanup(String text, boolean keepWildcards, boolean lowerCase) {
    // text must not be null. Each char maps to exactly one output char before whitespace is
    // collapsed.
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Non-ASCII letters and digits are kept, but the char check sees a supplementary character
      // as two surrogates, so it becomes two spaces.
      if (Character.isLetterOrDigit(c) || c == '_' || (keepWildcards && (c == '*' || c == '?'))) {
        sb.append(c);
      } else {
        sb.append(' ');
      }
    }
    String result = sb.toString().replaceAll("\\s+", " ").trim();
    // Locale.ROOT keeps lower-casing the same under every default locale, e.g. under Turkish.
    return lowerCase ? result.toLowerCase(Locale.ROOT) : result;
  }

  /**
   * The form under which equal queries are counted as one: cleaned up and lower-cased, e.g.
   * "  iPod   Nano!" gives "ipod nano".
   */
  public static String getCanonicalForm(String query) {
    return cleanup(query, false, true);
  }

  /**
   * A stable id of a query: the name-based UUID of its canonical form, so "iPod Nano" and
   * "ipod nano" get the same id.
   */
  public static String getQueryUUID(String query) {
    return UUID.nameUUIDFromBytes(getCanonicalForm(query).getBytes(StandardCharsets.UTF_8)).toString();
  }
}
