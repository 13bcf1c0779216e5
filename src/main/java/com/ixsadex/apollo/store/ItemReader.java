package com.ixsadex.apollo.store;

import java.io.IOException;

/**
 * Turns the stored bytes of an item back into the item.
 */
public interface ItemReader<T> {

  /**
   * Bytes that can't be turned into an item end in IOException.
   */
  T read(byte[] bytes) throws IOException;
}
