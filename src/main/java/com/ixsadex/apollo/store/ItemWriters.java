/*
 * Factories for ItemWriter instances that turn items into bytes for storage. One writer passes
 * byte arrays through unchanged, and the other serializes any item to JSON bytes with a Jackson
 * ObjectMapper.
 */
package com.ixsadex.apollo.store;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemWriters {

  public static class JacksonItemWriter<T> implements ItemWriter<T> {

    private final ObjectMapper mapper;
    private final Class<T> clazz;

    public JacksonItemWriter(ObjectMapper mapper, Class<T> clazz) {
      this.mapper = mapper;
      this.clazz = clazz;
    }

    @Override
    public byte[] write(T item) throws IOException {
      // Jackson serializes the item according to its runtime type and throws IOException if it
      // cannot be written.
      return mapper.writeValueAsBytes(item);
    }
  }

  /**
   * It holds no state, so one instance is shared; it returns the caller's array itself, not a
   * copy.
   */
  private static ItemWriter<byte[]> DEFAULT_WRITER = new ItemWriter<byte[]>() {
    @Override
    public byte[] write(byte[] item) throws IOException {
      return item;
    }
  };

  public static ItemWriter<byte[]> newDefaultWriter() {
    return DEFAULT_WRITER;
  }

  public static <T> ItemWriter<T> newJacksonWriter(ObjectMapper mapper, Class<T> clazz) {
    return new JacksonItemWriter<>(mapper, clazz);
  }
}
