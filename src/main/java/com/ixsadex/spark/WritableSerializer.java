/*
 * Lets Kryo carry Hadoop Writables by wrapping its Output and Input in data streams and delegating
 * to the Writable's own write and readFields.
 */
package com.ixsadex.spark;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Kryo serializer of a Hadoop Writable through its own write and readFields.
 */
public class WritableSerializer extends Serializer<Writable> {

  @Override
  public void write(Kryo kryo, Output output, Writable writable) {
    try {
      DataOutputStream out = new DataOutputStream(output);
      writable.write(out);
      // The flush passes the written bytes on to Kryo's Output; the Output itself stays open.
      out.flush();
    } catch (IOException e) {
      throw new KryoException(e);
    }
  }

  @Override
  public Writable read(Kryo kryo, Input input, Class<Writable> type) {
    // Kryo creates an empty instance that readFields then fills; IOExceptions become the unchecked
    // KryoException.
    Writable writable = kryo.newInstance(type);
    try {
      writable.readFields(new DataInputStream(input));
    } catch (IOException e) {
      throw new KryoException(e);
    }
    return writable;
  }
}
