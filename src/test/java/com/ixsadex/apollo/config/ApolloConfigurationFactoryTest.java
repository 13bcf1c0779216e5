/*
 * Tests the layering of the composite configuration built by ApolloConfigurationFactory: property
 * files go into a temporary conf dir and a temporary classpath, system properties are set, and
 * each key is checked for the layer that answers it. System properties and the context class
 * loader are global to the JVM, so the test resets both whatever happens.
 */
package com.ixsadex.apollo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netflix.config.ConcurrentCompositeConfiguration;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.configuration.AbstractConfiguration;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApolloConfigurationFactoryTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void clear() {
    System.clearProperty("layer.a");
    System.clearProperty("apollo.conf.dir");
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void eachLayerOverridesTheOnesAfterIt() throws Exception {
    File conf = folder.newFolder("conf");
    File classpath = folder.newFolder("classpath");
    write(new File(conf, "layering-local.properties"), "layer.a=local\nlayer.b=local\n");
    write(new File(classpath, "layering.properties"), "layer.a=cp\nlayer.b=cp\nlayer.c=cp\n");
    write(new File(classpath, "META-INF/conf/layering.properties"), "layer.d=cp-meta\n");
    System.setProperty("layer.a", "sys");
    System.setProperty("apollo.conf.dir", conf.getAbsolutePath());

    Thread thread = Thread.currentThread();
    ClassLoader before = thread.getContextClassLoader();
    ConcurrentCompositeConfiguration config;
    // A null parent hides the program's own classpath, so only the temporary folder's resources
    // are found as classpath files.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{classpath.toURI().toURL()}, null)) {
      thread.setContextClassLoader(loader);
      config = new ApolloConfigurationFactory().createConfiguration("layering-local", "META-INF/conf", "layering");
    } finally {
      // Restored in finally so later tests load resources through the usual loader.
      thread.setContextClassLoader(before);
    }

    // layer.a is set by system property, local file and classpath, and the system property wins;
    // layer.b falls to the local file, layer.c to the classpath file.
    assertEquals("sys", config.getString("layer.a"));
    assertEquals("local", config.getString("layer.b"));
    assertEquals("cp", config.getString("layer.c"));
    assertEquals("cp-meta", config.getString("layer.d"));
    assertNull(config.getString("layer.e"));

    // the ZooKeeper slot ranks below the local files and above the classpath defaults
    AbstractConfiguration zk = (AbstractConfiguration) config.getConfiguration(ApolloConfigurationFactory.ZK_CONFIG_PLACEHOLDER);
    // Values set in the ZooKeeper slot after creation are seen at once: b still comes from the
    // local file, while c now comes from ZooKeeper instead of the classpath.
    zk.setProperty("layer.b", "zk");
    zk.setProperty("layer.c", "zk");
    assertEquals("local", config.getString("layer.b"));
    assertEquals("zk", config.getString("layer.c"));

    // hard-coded defaults answer only what nothing else holds
    AbstractConfiguration hardCoded = (AbstractConfiguration) config.getConfiguration(ApolloConfigurationFactory.HARD_CODED_DEFAULT_CONFIG_NAME);
    hardCoded.setProperty("layer.d", "hard");
    hardCoded.setProperty("layer.e", "hard");
    assertEquals("cp-meta", config.getString("layer.d"));
    assertEquals("hard", config.getString("layer.e"));
  }
}
