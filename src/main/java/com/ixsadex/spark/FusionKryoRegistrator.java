/*
 * Registers classes with Kryo for Spark's serializer: hash bimaps get a dedicated bimap
 * serializer, and two Hadoop Writable types get WritableSerializer. Spark calls registerClasses
 * when its Kryo registrator setting names this class.
 */
package com.ixsadex.spark;

import com.esotericsoftware.kryo.Kryo;
import com.google.common.collect.HashBiMap;
import com.ixsadex.hadoop.io.PipelineDocumentWritable;
import com.ixsadex.spark.serialization.BiMapSerializer;

import org.apache.hadoop.io.IntWritable;
import org.apache.spark.serializer.KryoRegistrator;

public class FusionKryoRegistrator implements KryoRegistrator {

  public void registerClasses(Kryo kryo) {
    kryo.register(HashBiMap.class, new BiMapSerializer());

    // TODO: Actually register more specific serializers for all these
    kryo.register(IntWritable.class, new WritableSerializer());
    kryo.register(PipelineDocumentWritable.class, new WritableSerializer());
  }
}
