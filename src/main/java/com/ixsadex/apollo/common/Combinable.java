package com.ixsadex.apollo.common;

/**
 * A response that can be merged with the responses of the same call to other nodes.
 */
public interface Combinable<T> {

  /**
   * Merges another node's response into this one.
   */
  T combine(T other);

  /**
   * Accounts for a node whose call failed.
   */
  T combineError(Throwable error);
}
