/*
 * Serializes a BiMap for Kryo as a varint entry count, then each key and value written with its
 * class; read consumes the same fields in the same order and puts them into a new HashBiMap.
 */
package com.ixsadex.spark.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Map;

/**
 * Kryo serializer of a HashBiMap: its entries, read back into a new HashBiMap so that both
 * directions are rebuilt.
 */
public class BiMapSerializer extends Serializer<BiMap<Object, Object>> {

  @Override
  public void write(Kryo kryo, Output output, BiMap<Object, Object> map) {
    output.writeInt(map.size(), true);
    for (Map.Entry<Object, Object> entry : map.entrySet()) {
      kryo.writeClassAndObject(output, entry.getKey());
      kryo.writeClassAndObject(output, entry.getValue());
    }
  }

  @Override
  public BiMap<Object, Object> read(Kryo kryo, Input input, Class<BiMap<Object, Object>> type) {
    int size = input.readInt(true);
    BiMap<Object, Object> map = HashBiMap.create(size);
    for (int i = 0; i < size; i++) {
      // Java evaluates arguments left to right, so the key is read before its value, matching the
      // order write emits them.
      map.put(kryo.readClassAndObject(input), kryo.readClassAndObject(input));
    }
    return map;
  }
}
