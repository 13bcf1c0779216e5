/*
 * Starts the program under test inside the test JVM, together with an in-process ZooKeeper, a
 * local HTTP endpoint that records usage posts, and Spark settings written to disk. It then waits
 * until the program answers and its services have registered. start is synchronized and keeps the
 * base URL once setup succeeds, so every test in the JVM shares one program. The program runs on a
 * daemon thread, so it does not keep the JVM alive. call is the HTTP client the tests use for both
 * the program and Solr; it returns the status, body and connection as a Reply.
 */
package com.ixsadex.apollo.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarOutputStream;

import com.ixsadex.apollo.solr.RunningSolr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.curator.test.TestingServer;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The program started once per test JVM, as its README start does, against a ZooKeeper of
 * curator-test and the real Solr; tests talk to it over HTTP.
 */
public class RunningProgram {

  /**
   * One Jackson mapper shared by every Reply.json call.
   */
  public static final ObjectMapper MAPPER = new ObjectMapper();

  /** What the usage collector received, a post a string. */
  public static final List<String> COLLECTED = new CopyOnWriteArrayList<>();

  /**
   * In-process ZooKeeper from curator-test. Its connect string is passed to the program and
   * returned by zkConnect.
   */
  private static TestingServer zookeeper;
  /**
   * Local endpoint that stands in as the usage collector. Its port is passed in the collector URL
   * argument.
   */
  private static HttpServer collector;
  /**
   * Stays null until the program answers and has registered its services, so it also marks whether
   * start has already run.
   */
  private static String base;

  /**
   * Starts ZooKeeper and the program if not yet started, and answers "http://host:port/ctx/v1".
   */
  public static synchronized String start() throws Exception {
    // base is assigned only at the end, so after a failed start the next call runs the whole setup
    // again.
    if (base == null) {
      zookeeper = new TestingServer();
      int port;
      // Binding port 0 lets the OS pick a free port; the socket is closed so the program can bind
      // that port itself.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      // the connectors keep their crawl databases and resources here (a JVM property, as bin/apollo sets it)
      System.setProperty("apollo.connectors.data", new java.io.File("target/connectors-test").getAbsolutePath());
      // Binds to port 0 as well. Each request body is recorded as a UTF-8 string and answered with
      // 200 and no body, since a length of -1 means none.
      collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      collector.createContext("/", new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
          try (InputStream in = exchange.getRequestBody()) {
            COLLECTED.add(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
          }
          exchange.sendResponseHeaders(200, -1);
          exchange.close();
        }
      });
      collector.start();
      // Runs before the program starts, so the Spark files and the apollo.home property are
      // already in place.
      sparkSettings();
      final String[] args = {
          "--curator.zk.connect=" + zookeeper.getConnectString(),
          "--com.ixsadex.apollo.app.hostname=127.0.0.1",
          "--com.ixsadex.apollo.app.port=" + port,
          "--com.ixsadex.apollo.app.contextPath=/api/apollo",
          "--com.ixsadex.apollo.solr.zk.connect=" + RunningSolr.zkConnect(),
          // the usage monitor reports to the collector above; the log and Solr metrics go to Solr
          "--com.ixsadex.apollo.usage.enabled=true",
          "--com.ixsadex.apollo.usage.collectorUrl=http://127.0.0.1:" + collector.getAddress().getPort() + "/heartbeat",
          "--com.ixsadex.apollo.usage.firstReportDelaySeconds=1",
          "--com.ixsadex.apollo.log.enabled=true",
          "--com.ixsadex.apollo.log.level=INFO",
          "--com.ixsadex.apollo.metrics.log.periodSeconds=2",
          "--com.ixsadex.apollo.blob.maxSize=2000000",
          // the Spark master and worker on free ports
          "--fusion.spark.master.port=0",
          "--fusion.spark.master.ui.port=0",
          "--fusion.spark.worker.port=0",
          "--fusion.spark.worker.ui.port=0"};
      // Exceptions from CLIMain.main are printed rather than thrown, so a failed start shows up
      // here only as the wait below timing out.
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            CLIMain.main(args);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }, "program");
      thread.setDaemon(true);
      thread.start();
      String url = "http://127.0.0.1:" + port + "/api/apollo/v1";
      // One 60 s deadline covers both waits below.
      long deadline = System.currentTimeMillis() + 60000;
      while (true) {
        try {
          // Until the port is listening the call throws IOException. That is retried every 200 ms
          // and rethrown once the deadline has passed.
          if (call("GET", url, null, null).status == 200) {
            break;
          }
        } catch (IOException e) {
          if (System.currentTimeMillis() > deadline) {
            throw e;
          }
          Thread.sleep(200);
        }
      }
      // the services register once the program's dependencies are resolved
      while (!call("GET", url + "/nodes/up", null, null).body.contains("\"collections-v1\"")) {
        if (System.currentTimeMillis() > deadline) {
          throw new IOException("the services did not register");
        }
        Thread.sleep(200);
      }
      Thread.sleep(1000);
      base = url;
    }
    return base;
  }

  /**
   * What the README's start (bin/apollo) sets up for Spark: the Spark home of SPARK_HOME (surefire
   * sets SPARK_HOME, SPARK_SCALA_VERSION and SPARK_LOCAL_IP) and, under apollo.home, the settings
   * that the Spark driver JVM and the executors read: the add-opens of this JVM, its classpath.
   */
  private static void sparkSettings() throws IOException {
    // SPARK_HOME must be set; new File with a null path throws NullPointerException.
    File sparkHome = new File(System.getenv("SPARK_HOME"));
    new File(sparkHome, "lib").mkdirs();
    // The RELEASE file and an empty assembly jar under lib give SPARK_HOME the layout of a Spark
    // install. The jar is written only when it is absent.
    Files.write(new File(sparkHome, "RELEASE").toPath(), "Spark 1.4.1\n".getBytes(StandardCharsets.UTF_8));
    File assembly = new File(sparkHome, "lib/spark-assembly-1.4.1-hadoop2.2.0.jar");
    if (!assembly.exists()) {
      new JarOutputStream(new FileOutputStream(assembly)).close();
    }
    StringBuilder opens = new StringBuilder();
    // Gathers this JVM's --add-opens options, joined with spaces, so the driver and executor JVMs
    // open the same modules.
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (arg.startsWith("--add-opens")) {
        opens.append(opens.length() > 0 ? " " : "").append(arg);
      }
    }
    File home = new File("target/apollo-home-test").getAbsoluteFile();
    new File(home, "conf").mkdirs();
    Properties settings = new Properties();
    settings.setProperty("fusion.spark.driver.jvmArgs", opens.toString());
    settings.setProperty("fusion.spark.driver.exclusionPatterns", ".*/h2-.*");
    settings.setProperty("spark.io.compression.codec", "lzf");
    settings.setProperty("spark.storage.memoryMapThreshold", "2147483647");
    settings.setProperty("spark.master.rest.enabled", "false");
    settings.setProperty("spark.cleaner.referenceTracking.blocking", "false");
    settings.setProperty("spark.executor.extraJavaOptions", opens.toString());
    // Executors get this test JVM's classpath.
    settings.setProperty("spark.executor.extraClassPath", System.getProperty("java.class.path"));
    // Writes the settings to conf/config-local.properties under the home, then points apollo.home
    // at that home.
    try (OutputStream out = new FileOutputStream(new File(home, "conf/config-local.properties"))) {
      settings.store(out, "Spark settings of the driver JVM and the executors");
    }
    System.setProperty("apollo.home", home.getPath());
  }

  /**
   * Valid only after start has created the ZooKeeper; before that zookeeper is null.
   */
  public static String zkConnect() {
    return zookeeper.getConnectString();
  }

  /**
   * Keeps the connection so response headers can still be read after the body has been consumed.
   */
  public static class Reply {
    public final int status;
    public final String body;
    public final HttpURLConnection connection;

    Reply(int status, String body, HttpURLConnection connection) {
      this.status = status;
      this.body = body;
      this.connection = connection;
    }

    public String header(String name) {
      return connection.getHeaderField(name);
    }

    /**
     * Parses the body with the shared mapper, for example into a Map or a List.
     */
    public <T> T json(Class<T> type) throws IOException {
      return MAPPER.readValue(body, type);
    }

    @Override
    public String toString() {
      return status + " " + body;
    }
  }

  /**
   * headers: names and values, e.g. "If-Match", "\"3\"".
   */
  public static Reply call(String method, String url, String body, String contentType, String... headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    // headers alternate name and value, so it steps two at a time.
    for (int i = 0; i < headers.length; i += 2) {
      connection.setRequestProperty(headers[i], headers[i + 1]);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // For statuses of 400 and above the error stream is read, which can be null; the body is then
    // empty.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in != null) {
      try (InputStream stream = in) {
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
      }
    }
    return new Reply(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), connection);
  }

  /**
   * Takes a path relative to the base URL, starting the program if needed, and sends the body as
   * JSON.
   */
  public static Reply call(String method, String path, String json) throws Exception {
    return call(method, start() + path, json, "application/json");
  }
}
