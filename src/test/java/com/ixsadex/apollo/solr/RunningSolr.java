/*
 * Starts one Solr node for the whole test JVM and exposes its ZooKeeper connect string and base
 * URL. start builds the solr module with Maven, writing its classpath to a file, then launches the
 * launcher class in a child JVM with its output sent to a log. It then waits for the launcher to
 * write a properties file and loads it. Once loaded, the properties mark the node as started, and
 * a shutdown hook stops the child at JVM exit.
 */
package com.ixsadex.apollo.solr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The real Solr 8.11.4 (solr/, com.ixsadex.solr.SolrLauncher, as bin/solr starts it) run once per
 * test JVM as a child process, with its files under target/solr-test; stopped at JVM exit.
 */
public class RunningSolr {

  private static final File DIR = new File("target/solr-test").getAbsoluteFile();
  private static final File PROPERTIES = new File(DIR, "solr.properties");
  private static Properties properties;

  /**
   * Synchronized so that concurrent callers cannot launch two nodes; properties is set only after
   * a full start, so a failed start is tried again by the next call.
   */
  public static synchronized void start() throws Exception {
    if (properties != null) {
      return;
    }
    DIR.mkdirs();
    // A file left from an earlier run would end the wait below at once, before this node is up.
    Files.deleteIfExists(PROPERTIES.toPath());
    File classpath = new File(DIR, "classpath.txt");
    Process mvn = new ProcessBuilder("mvn", "-B", "-q", "-f", "solr/pom.xml", "compile", "dependency:build-classpath",
        "-Dmdep.outputFile=" + classpath).inheritIO().start();
    if (mvn.waitFor() != 0) {
      throw new IOException("building solr/ failed");
    }
    // The module's own compiled classes come first, then the dependency jars Maven listed.
    String cp = "solr/target/classes" + File.pathSeparator
        + new String(Files.readAllBytes(classpath.toPath()), StandardCharsets.UTF_8).trim();
    File log = new File(DIR, "solr.log");
    final Process solr = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
        "com.ixsadex.solr.SolrLauncher", PROPERTIES.getPath())
        .redirectErrorStream(true).redirectOutput(log).start();
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        // A normal stop first; the child is killed forcibly if it has not exited within 20 seconds
        // or the wait is interrupted.
        solr.destroy();
        try {
          if (!solr.waitFor(20, TimeUnit.SECONDS)) {
            solr.destroyForcibly();
          }
        } catch (InterruptedException e) {
          solr.destroyForcibly();
        }
      }
    }));
    // Polls every 200 ms for up to 120 s, and fails early if the child has already exited.
    long deadline = System.currentTimeMillis() + 120000;
    while (!PROPERTIES.exists()) {
      if (!solr.isAlive() || System.currentTimeMillis() > deadline) {
        throw new IOException("Solr did not start, see " + log);
      }
      Thread.sleep(200);
    }
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(PROPERTIES)) {
      p.load(in);
    }
    properties = p;
  }

  /** Solr's ZooKeeper connect string (with Solr's /solr chroot). */
  public static String zkConnect() throws Exception {
    start();
    return properties.getProperty("com.ixsadex.apollo.solr.zk.connect");
  }

  /** The Solr node's base URL, e.g. http://127.0.0.1:PORT/solr. */
  public static String solrUrl() throws Exception {
    start();
    return properties.getProperty("com.ixsadex.apollo.solr.url");
  }
}
