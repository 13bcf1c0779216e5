/*
 * Builds random identifiers by dropping the dashes from a random UUID's text.
 */
package com.ixsadex.utils;

import java.util.UUID;

/**
 * Random identifiers: 32 hex digits.
 */
public class RandomId {

  private RandomId() {
  }

  public static String create() {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
