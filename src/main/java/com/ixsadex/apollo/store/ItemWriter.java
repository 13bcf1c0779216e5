package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Turns an item into the bytes that get stored.
 */
public interface ItemWriter<T> {

  /**
   * An item that can't be turned into bytes ends in IOException.
   */
  byte[] write(T item) throws IOException;
}
