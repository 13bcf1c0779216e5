package com.ixsadex.apollo.common.models;

/**
 * The HTTP method of a call.
 */
public enum CallMethod {
  /**
   * A CallParams can name only these four methods.
   */
  GET, POST, PUT, DELETE
}
