/*
 * Factories for ItemReader instances that turn stored bytes back into items. One reader passes the
 * bytes through unchanged, and the other parses them as JSON into a given class with a Jackson
 * ObjectMapper.
 */
package com.ixsadex.apollo.store;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class ItemReaders {

  public static class JacksonItemReader<T> implements ItemReader<T> {

    private final ObjectMapper mapper;
    private final Class<T> clazz;

    public JacksonItemReader(ObjectMapper mapper, Class<T> clazz) {
      this.mapper = mapper;
      this.clazz = clazz;
    }

    @Override
    public T read(byte[] bytes) throws IOException {
      // Jackson throws IOException when the bytes are not valid JSON or do not match the target
      // class.
      return mapper.readValue(bytes, clazz);
    }
  }

  /**
   * It holds no state, so one instance serves all callers; it returns the very array it was given,
   * not a copy.
   */
  private static ItemReader<byte[]> DEFAULT_READER = new ItemReader<byte[]>() {
    @Override
    public byte[] read(byte[] bytes) throws IOException {
      return bytes;
    }
  };

  public static ItemReader<byte[]> newDefaultReader() {
    return DEFAULT_READER;
  }

  public static <T> ItemReader<T> newJacksonReader(ObjectMapper mapper, Class<T> clazz) {
    return new JacksonItemReader<>(mapper, clazz);
  }
}
