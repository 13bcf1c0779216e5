package com.ixsadex.solr;

import java.io.File;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts the real Solr 8.11.4 that the program (a SolrJ 5.0.0 client) runs against: a ZooKeeper on
 * 127.0.0.1 (port from SOLR_ZK_PORT, else a free one) and one SolrCloud node on 127.0.0.1 (free
 * port, context /solr) that keeps its cluster state under the /solr chroot of that ZooKeeper. Once
 * Solr is up it writes the properties file named by the first argument (default
 * target/solr/solr.properties) with com.ixsadex.apollo.solr.zk.connect and
 * com.ixsadex.apollo.solr.url. It uploads no configset: the program uploads its own. Every start
 * is empty (the data of the previous run is removed); SIGTERM stops it all.
 */
public class SolrLauncher {

  public static void main(String[] args) throws Exception {
    Path props = Paths.get(args.length > 0 ? args[0] : "target/solr/solr.properties").toAbsolutePath();
    Path data = props.getParent().resolve("data");
    // The old file goes first, so nothing reads the previous run's address while this one starts;
    // it comes back only once Solr is up.
    Files.deleteIfExists(props);
    FileUtils.deleteDirectory(data.toFile());
    File zkDir = Files.createDirectories(data.resolve("zookeeper")).toFile();

    // ZooKeeperServer and its connection factory alone: no admin server, bound to 127.0.0.1 only
    int port = Integer.parseInt(System.getenv().getOrDefault("SOLR_ZK_PORT", "0"));
    // Snapshots and transaction log share zkDir; the tick is 2000 ms.
    ZooKeeperServer zkServer = new ZooKeeperServer(zkDir, zkDir, 2000);
    ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
    zkFactory.startup(zkServer);
    // The port actually bound, which differs from port when SOLR_ZK_PORT is unset (0 picks a free
    // one).
    String zkHost = "127.0.0.1:" + zkFactory.getLocalPort();

    // MiniSolrCloudCluster takes this ZooKeeper as an external one (it neither starts nor stops it)
    ZkTestServer zk = new ZkTestServer(zkDir.toPath(), zkFactory.getLocalPort()) {
      @Override
      public String getZkHost() {
        return zkHost;
      }
    };
    // the cluster's solr.xml turns Solr's metrics off unless metricsEnabled is set; the program
    // reads request counts from them (/admin/mbeans)
    System.setProperty("metricsEnabled", "true");
    JettyConfig jetty = JettyConfig.builder().setHost("127.0.0.1").setContext("/solr").setPort(0)
        .stopAtShutdown(true).build();
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, data.resolve("cluster"),
        MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML, jetty, zk);

    // The properties file goes first, so no reader finds an address that is shutting down;
    // ZooKeeper stops after Solr, which keeps its state there.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        Files.deleteIfExists(props);
        cluster.shutdown();
      } catch (Exception e) {
        e.printStackTrace();
      }
      zkFactory.shutdown();
      zkServer.shutdown();
    }));

    String url = cluster.getJettySolrRunners().get(0).getBaseUrl().toString();
    // A temporary file in the same directory, so the move is a rename and a reader sees either no
    // file or a complete one.
    Path tmp = Files.createTempFile(props.getParent(), "solr", ".tmp");
    try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
      w.write("com.ixsadex.apollo.solr.zk.connect=" + zk.getZkAddress() + "\n");
      w.write("com.ixsadex.apollo.solr.url=" + url + "\n");
    }
    Files.move(tmp, props, StandardCopyOption.ATOMIC_MOVE);
    System.out.println("Solr is up: " + url + " (ZooKeeper " + zk.getZkAddress() + "), written to " + props);
    // Never returns by itself; the process ends through SIGTERM and the hook above.
    Thread.currentThread().join();
  }
}
