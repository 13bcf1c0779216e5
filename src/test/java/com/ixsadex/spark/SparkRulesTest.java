/*
 * The tests check, on real library objects, how job configurations read from JSON fill in their
 * defaults, how a job's status is written, which settings reach a SparkConf, how URLList keeps and
 * filters classpath entries, how a driver registration survives JSON, how the ZooKeeper mutex
 * excludes a second holder, and how Kryo round-trips BiMaps and Writables. The tests share only
 * the mapper and need no order among themselves.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.mahout.ItemSimilaritySparkJobConfig;
import com.ixsadex.apollo.service.aggregation.AggregatorJobConfig;
import com.ixsadex.spark.driver.SparkDriverService;
import com.ixsadex.spark.driver.URLList;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.hadoop.io.IntWritable;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkStageInfoImpl;
import org.apache.xbean.finder.filter.Filters;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/**
 * The rules the Spark jobs rest on: job configurations from JSON, the status written while a job
 * runs, the settings handed to Spark, the driver's classpath and registration, its single-instance
 * lock, and the Kryo serializers.
 */
public class SparkRulesTest {

  /**
   * JUnit 4 builds a new instance for each test, so each test gets its own mapper from
   * ObjectMapperFactory.
   */
  private final ObjectMapper mapper = ObjectMapperFactory.create();

  @Test
  public void aggregationJobConfigComesFromAnAggregationDefinition() throws Exception {
    Map<String, Object> definition = new HashMap<>();
    definition.put("id", "a1");
    definition.put("signalTypes", Collections.singletonList("click"));
    // The map stands in for an aggregation definition, and the config takes its id and signal
    // types from it and reports the type "aggregation".
    AggregatorJobConfig config = AggregatorJobConfig.fromAggregationType(definition);
    assertEquals("a1", config.getId());
    assertEquals("aggregation", config.getType());
    assertEquals(Collections.singletonList("click"), config.getAggregationType().signalTypes);

    // what the resource adds to the JSON is kept as additional properties
    AggregatorJobConfig read = mapper.readValue("{\"type\":\"aggregation\",\"definition\":{\"id\":\"a2\"},"
        + "\"inputCollection\":\"c_signals\",\"rows\":100,\"NOW\":1797087600000,\"useCursorMark\":true}", AggregatorJobConfig.class);
    assertEquals("a2", read.getId());
    assertEquals("c_signals", read.getInputCollection());
    assertEquals(100, read.getRows());
    // 1797087600000 is above Integer.MAX_VALUE (2147483647), so Jackson reads it as a Long, and
    // the expected value must be a long literal for the boxed values to be equal.
    assertEquals(1797087600000L, read.getAdditionalProperties().get("NOW"));
    // Keys that the config class does not bind, such as NOW and useCursorMark, come back from
    // getAdditionalProperties with their JSON types.
    assertEquals(true, read.getAdditionalProperties().get("useCursorMark"));
  }

  @Test
  public void itemSimilarityJobConfigDefaultsItsOutputCollection() throws Exception {
    ItemSimilaritySparkJobConfig config = mapper.readValue("{\"type\":\"item-similarity\",\"id\":\"s1\","
        + "\"inputProperties\":[{\"collection\":\"c_signals\",\"rowFieldName\":\"user_id_s\",\"columnFieldName\":\"doc_id_s\",\"query\":\"*:*\"}],"
        + "\"outputProperties\":{\"rowFieldName\":\"item_id_s\",\"columnFieldName\":\"similar_ss\",\"columnStrengthFieldName\":\"weights_ds\"},"
        + "\"maxPrefs\":50,\"maxSimilaritiesPerItem\":10}", ItemSimilaritySparkJobConfig.class);
    assertEquals("item-similarity", config.getType());
    assertEquals(50, config.getMaxPrefs());
    assertEquals(10, config.getMaxSimilaritiesPerItem());
    // The input names no idField, so it falls back to "id".
    assertEquals("id", config.getInputProperties().get(0).getIdField());
    // The output names no collection, so it is derived from the first input's collection by adding
    // "_aggr": "c_signals" gives "c_signals_aggr".
    assertEquals("c_signals_aggr", config.getOutputProperties().getCollection());
    // without maxPrefs and maxSimilaritiesPerItem, their defaults
    ItemSimilaritySparkJobConfig plain = mapper.readValue("{\"type\":\"item-similarity\",\"id\":\"s2\",\"outputProperties\":{}}",
        ItemSimilaritySparkJobConfig.class);
    // An empty outputProperties object still leaves maxPrefs at 500 and maxSimilaritiesPerItem at
    // 100.
    assertEquals(500, plain.getMaxPrefs());
    assertEquals(100, plain.getMaxSimilaritiesPerItem());
    // without outputProperties, the default ones, with the derived collection and its pipeline; an
    // input's absent fields and query are its defaults too
    ItemSimilaritySparkJobConfig defaults = mapper.readValue("{\"type\":\"item-similarity\",\"id\":\"s3\","
        + "\"inputProperties\":[{\"collection\":\"c_signals\"}]}", ItemSimilaritySparkJobConfig.class);
    ItemSimilaritySparkJobConfig.InputSolrProperties input = defaults.getInputProperties().get(0);
    // Joining the three values with spaces checks all three input defaults in one assertion.
    assertEquals("user_id_s item_id_s *:*", input.getRowFieldName() + " " + input.getColumnFieldName() + " " + input.getQuery());
    ItemSimilaritySparkJobConfig.OutputSolrProperties output = defaults.getOutputProperties();
    assertEquals("c_signals_aggr", output.getCollection());
    // The pipeline name is the derived collection plus "-default".
    assertEquals("c_signals_aggr-default", output.getPipelineName());
    assertEquals("user_id_s item_id_ss weight_ds", output.getRowFieldName() + " " + output.getColumnFieldName() + " "
        + output.getColumnStrengthFieldName());
  }

  @Test
  public void statusOfARunningJobIsWrittenWithItsStages() throws Exception {
    // The SparkStageInfoImpl arguments are stageId 7, attempt 0, submission time 1000, name, 4
    // tasks, 1 active, 2 completed and 0 failed.
    SparkClient.SparkJobStatus status = new SparkClient.SparkJobStatus(3, Arrays.<org.apache.spark.SparkStageInfo>asList(
        new SparkStageInfoImpl(7, 0, 1000L, "groupBy at X.java:1", 4, 1, 2, 0)));
    // Writing to a string and reading back into a plain Map checks the JSON field names, and small
    // numbers come back as Integer, which is why the expected values are ints.
    Map<?, ?> json = mapper.readValue(mapper.writeValueAsString(status), Map.class);
    assertEquals(3, json.get("jobId"));
    Map<?, ?> stage = (Map<?, ?>) ((List<?>) json.get("stageStatus")).get(0);
    assertEquals(7, stage.get("stageId"));
    assertEquals("groupBy at X.java:1", stage.get("name"));
    assertEquals(4, stage.get("numTasks"));
    assertEquals(2, stage.get("numCompletedTasks"));
  }

  @Test
  public void sparkSettingsOfTheConfigurationReachTheSparkConf() {
    BaseConfiguration config = new BaseConfiguration();
    // With delimiter parsing on, "a.B,c.D" is stored as a two-element list, so the assertion below
    // requires setSparkProperties to join list values back with commas.
    config.setDelimiterParsingDisabled(false);
    config.setProperty("spark.io.compression.codec", "lzf");
    config.setProperty("spark.kryo.classesToRegister", "a.B,c.D");
    config.setProperty("fusion.spark.master.port", "8766");
    // Passing false keeps SparkConf from loading spark.* system properties, so the conf holds only
    // what the two calls put into it.
    SparkConf conf = new SparkConf(false);
    SparkUtil.setSparkProperties(conf, config);
    SparkUtil.setSerializerProperties(conf);
    assertEquals("lzf", conf.get("spark.io.compression.codec"));
    assertEquals("a.B,c.D", conf.get("spark.kryo.classesToRegister"));
    // A key such as fusion.spark.master.port, which does not start with "spark.", is not copied
    // into the conf.
    assertFalse(conf.contains("fusion.spark.master.port"));
    // setSerializerProperties is what names FusionKryoRegistrator as the Kryo registrator.
    assertEquals(FusionKryoRegistrator.class.getName(), conf.get("spark.kryo.registrator"));
  }

  @Test
  public void classpathKeepsItsOrderAndFilters() throws Exception {
    URL a = new URL("file:/x/b-1.jar");
    URL b = new URL("file:/x/a-2.jar");
    URL c = new URL("file:/x/classes/");
    // With a null parent the loader's URLs are exactly the three given.
    URLList urls = new URLList(new URLClassLoader(new URL[]{a, b, c}, null));
    // The order a, b, c is kept even though "b-1" sorts after "a-2", so URLList does not sort.
    assertEquals(Arrays.asList(a, b, c), urls.getUrls());
    // Inverting the pattern filter drops the matching jar and keeps the rest in order.
    assertEquals(Arrays.asList(a, c), urls.filter(Filters.invert(Filters.patterns(".*a-2.*"))).getUrls());
    // matching takes a regular expression, so the dot before "jar" is escaped.
    assertEquals(Collections.singletonList(b), urls.matching(".*a-2\\.jar").getUrls());
    // the system class loader's entries are those of java.class.path
    assertTrue(new URLList(ClassLoader.getSystemClassLoader()).size() > 10);
  }

  @Test
  public void driverRegistrationIsReadBackFromItsJson() throws Exception {
    SparkDriverService.DriverRegistration registration = new SparkDriverService.DriverRegistration("d1", "127.0.0.1", 4711);
    byte[] json = mapper.writeValueAsBytes(registration);
    assertEquals(registration, mapper.readValue(json, SparkDriverService.DriverRegistration.class));
    // The Akka URL is built from the registration's host and port, with the actor system
    // fusionDriver and the path /user/Driver.
    assertEquals("akka.tcp://fusionDriver@127.0.0.1:4711/user/Driver", SparkDriverService.getAkkaUrl(registration));
  }

  @Test
  public void onlyOneProgramAtATimeMayStartTheDriver() throws Exception {
    // TestingServer runs an in-process ZooKeeper, and try-with-resources stops it after the
    // clients close.
    try (TestingServer zookeeper = new TestingServer()) {
      CuratorFramework one = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
      CuratorFramework two = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
      one.start();
      two.start();
      // the lock SparkClientProxy takes before it looks again for a driver and spawns one
      InterProcessMutex first = new InterProcessMutex(one, "/locks/spark-driver");
      // Two separate clients on the same lock path contend as two programs would, which a single
      // client's reentrant lock would not show.
      InterProcessMutex second = new InterProcessMutex(two, "/locks/spark-driver");
      assertTrue(first.acquire(5, TimeUnit.SECONDS));
      // While the first holder keeps the lock, the second waits one second and gets false.
      assertFalse(second.acquire(1, TimeUnit.SECONDS));
      first.release();
      // Once the first holder releases, the second can take the lock.
      assertTrue(second.acquire(5, TimeUnit.SECONDS));
      second.release();
      one.close();
      two.close();
    }
  }

  @Test
  public void kryoRebuildsBiMapsAndWritables() {
    Kryo kryo = new Kryo();
    // Without these registrations Kryo would have no serializers for BiMap and IntWritable.
    new FusionKryoRegistrator().registerClasses(kryo);
    BiMap<String, Object> map = HashBiMap.create();
    map.put("i1", 0);
    map.put("i2", 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    Output output = new Output(bytes);
    kryo.writeClassAndObject(output, map);
    kryo.writeClassAndObject(output, new IntWritable(42));
    // Closing flushes Output's buffer into the byte stream; before that the bytes may be empty.
    output.close();
    Input input = new Input(bytes.toByteArray());
    BiMap<?, ?> read = (BiMap<?, ?>) kryo.readClassAndObject(input);
    assertEquals(map, read);
    // The inverse lookup shows that the object read back is a working BiMap and not only an equal
    // map.
    assertEquals("i2", read.inverse().get(1));
    // Objects come back in the order they were written, and IntWritable equality compares the
    // wrapped value.
    assertEquals(new IntWritable(42), kryo.readClassAndObject(input));
  }
}
