package com.ixsadex.spark;

import com.google.common.base.Joiner;

import java.util.Iterator;

import org.apache.commons.configuration.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.serializer.KryoSerializer;

/**
 * Where the Spark components, the driver and its jobs take their Spark settings from.
 */
public class SparkUtil {

  /**
   * Copies every spark.* setting of the configuration (e.g. spark.io.compression.codec,
   * spark.executor.extraJavaOptions) onto the SparkConf.
   */
  public static void setSparkProperties(SparkConf sparkConf, Configuration config) {
    // Only keys equal to spark or starting with "spark.", e.g. spark.executor.memory; sparkling.x
    // is not among them.
    Iterator<String> keys = config.getKeys("spark");
    while (keys.hasNext()) {
      String key = keys.next();
      // a value holding commas comes back as a list
      sparkConf.set(key, Joiner.on(',').join(config.getStringArray(key)));
    }
  }

  /**
   * Kryo, with the classes registered by {@link FusionKryoRegistrator}.
   */
  public static void setSerializerProperties(SparkConf sparkConf) {
    // Set unconditionally: a spark.serializer from the configuration is replaced if this runs
    // after setSparkProperties.
    sparkConf.set("spark.serializer", KryoSerializer.class.getName());
    sparkConf.set("spark.kryo.registrator", FusionKryoRegistrator.class.getName());
  }
}
