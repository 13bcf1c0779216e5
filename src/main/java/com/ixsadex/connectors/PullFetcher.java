package com.ixsadex.connectors;

/**
 * Fetcher that pulls items on demand using #fetch.
 *
 */
public interface PullFetcher {
  /**
   * Returns the item for the given uri; the timestamp is a long here, while FetchItem keeps its
   * timestamp as a string.
   */
  FetchItem fetch(String uri, long timestamp);
}
