/*
 * Runs against the shared program, started once per class, and checks what it writes outside
 * itself. This covers usage posts to its collector, log lines and Solr metrics in their
 * collections, and the cluster id and leader node in ZooKeeper. Helpers poll a condition with a
 * deadline, commit and query a collection, and read a ZooKeeper node. Other tests build parts
 * directly: a UsageResource with a failing source, two LeaderComponents on an in-process ZooKeeper
 * server to see the monitor move between them, and a RateConverter fed counter samples.
 */
package com.ixsadex.apollo.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.resources.UsageResource;
import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.solr.RunningSolr;
import com.ixsadex.apollo.usage.source.ClusterMetricsSource;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The usage monitor, the program's log in Solr and the Solr metrics log, on the running program
 * (which the harness starts with the usage monitor on and its collector on 127.0.0.1).
 */
public class UsageAndLoggingTest {

  @BeforeClass
  public static void start() throws Exception {
    RunningProgram.start();
  }

  /**
   * Polls every 500 ms; once 60 seconds pass without the condition holding, the assertion fails
   * with the given text.
   */
  private static void await(String what, Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      assertTrue(what, System.currentTimeMillis() < deadline);
      Thread.sleep(500);
    }
  }

  /**
   * The commit comes first so that documents added since the last commit are visible to the
   * select; only the response section is returned, whose numFound the tests read.
   */
  private static Map<?, ?> solrResponse(String collection, String query) throws Exception {
    RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + collection + "/update?commit=true", null, null);
    Map<?, ?> answer = RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + collection + "/select?wt=json&q=" + query, null, null)
        .json(Map.class);
    return (Map<?, ?>) answer.get("response");
  }

  /**
   * Returns null for a missing node, the node's data as UTF-8 for a node without children, or the
   * list of child names otherwise, as for a leader path with registered participants.
   */
  private static String zk(String path) throws Exception {
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(RunningProgram.zkConnect(), new RetryOneTime(100))) {
      zk.start();
      return zk.checkExists().forPath(path) == null ? null
          : zk.getChildren().forPath(path).isEmpty() ? new String(zk.getData().forPath(path), "UTF-8") : zk.getChildren().forPath(path).toString();
    }
  }

  @Test
  public void theLeaderReportsUsageToTheCollector() throws Exception {
    await("a usage report", new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // COLLECTED holds the bodies the collector received; a body containing nodes= counts as a
        // usage report.
        for (String post : RunningProgram.COLLECTED) {
          if (post.contains("nodes=")) {
            return true;
          }
        }
        return false;
      }
    });
    String clusterId = zk("/apollo/cluster-id");
    assertNotNull(clusterId);
    boolean identified = false;
    for (String post : RunningProgram.COLLECTED) {
      // Some report must carry the cluster id kept in ZooKeeper as its uuid.
      identified |= post.contains("uuid=" + clusterId);
    }
    assertTrue(RunningProgram.COLLECTED.toString(), identified);
    // A non-null result means the UsageMonitor leader path exists in ZooKeeper.
    assertNotNull("this node leads", zk("/apollo/leaders/UsageMonitor"));
  }

  @Test
  public void logLinesAreStoredInTheLogsCollection() throws Exception {
    await("log lines in Solr", new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // A 200 from select shows the logs collection exists and can be queried before INFO lines
        // are counted.
        return RunningProgram.call("GET", RunningSolr.solrUrl() + "/logs/select?q=*:*", null, null).status == 200
            && ((Number) solrResponse("logs", "level_s:INFO").get("numFound")).intValue() > 0;
      }
    });
    // No DEBUG lines reach the collection, so lines below INFO are not stored.
    assertEquals(0, ((Number) solrResponse("logs", "level_s:DEBUG").get("numFound")).intValue());
  }

  @Test
  public void solrMetricsAreLogged() throws Exception {
    await("Solr metrics in Solr", new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Both an entry with any name and the specific memory metric must be present before the
        // wait ends.
        return RunningProgram.call("GET", RunningSolr.solrUrl() + "/system_metrics/select?q=*:*", null, null).status == 200
            && ((Number) solrResponse("system_metrics", "name_s:*").get("numFound")).intValue() > 0
            // a Solr node's own metrics, read through the searchCluster service
            && ((Number) solrResponse("system_metrics", "name_s:solr.memory.raw.used").get("numFound")).intValue() > 0;
      }
    });
  }

  @Test
  public void searchesCountInTheUsageMetrics() throws Exception {
    // Creating a collection and searching it once must push the search rate above zero.
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"usage_searched\"}").status);
    RunningProgram.call("GET", RunningSolr.solrUrl() + "/usage_searched/select?q=*:*", null, null);
    Map<Object, Object> usage = new HashMap<>();
    // The usage endpoint returns a list of name and value objects, folded here into a map for
    // lookup.
    for (Object metric : RunningProgram.call("GET", "/usage", null).json(List.class)) {
      usage.put(((Map<?, ?>) metric).get("name"), ((Map<?, ?>) metric).get("value"));
    }
    assertTrue(usage.toString(), ((Number) usage.get("solr.search.requests.rate")).longValue() > 0);
  }

  @Test
  public void theClusterIdIsCreatedOnceAndKept() throws Exception {
    String clusterId = zk("/apollo/cluster-id");
    assertNotNull(clusterId);
    // another start of a server against the same ZooKeeper reads the same id
    CuratorComponent curator = new CuratorComponent(new EventBus());
    try {
      ServerInfo restarted = new ServerInfo(curator);
      restarted.init(curator);
      assertEquals(clusterId, restarted.getClusterId());
    } finally {
      curator.close();
    }
  }

  @Test
  public void aSourceThatFailsIsSkipped() throws Throwable {
    // This source throws instead of returning; getUsageMetrics must skip it and keep the working
    // source's single value.
    ClusterMetricsSource failing = new ClusterMetricsSource() {
      @Override
      public List<MetricValue> getMetrics() {
        throw new IllegalStateException("not available");
      }
    };
    ClusterMetricsSource working = new ClusterMetricsSource() {
      @Override
      public List<MetricValue> getMetrics() {
        return Collections.singletonList(counter("nodes", 1));
      }
    };
    UsageResource usage = new UsageResource(new LinkedHashSet<>(Arrays.asList(failing, working)),
        Collections.<LocalMetricsSource>emptySet(), null, null);
    List<MetricValue> metrics = usage.getUsageMetrics(false, false);
    assertEquals(1, metrics.size());
    assertEquals("nodes", metrics.get(0).getName());
  }

  @Test
  public void theMonitorMovesToTheNextNodeWhenTheLeaderLeaves() throws Exception {
    try (TestingServer zookeeper = new TestingServer();
         final CuratorFramework client = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
      client.start();
      // get is overridden so that both nodes share the one client on the in-process server.
      CuratorComponent curator = new CuratorComponent(new EventBus()) {
        @Override
        public CuratorFramework get() {
          return client;
        }
      };
      // Configuration is read from that same in-process ZooKeeper.
      ConfigurationComponent config = new ConfigurationComponent(new ZooKeeperConfigurationComponent(curator), new MetricRegistry());
      final List<String> events = new CopyOnWriteArrayList<>();
      LeaderComponent first = leader(curator, config, "first", events);
      first.start(curator);
      await("the first node leads", contains(events, "first started"));
      LeaderComponent second = leader(curator, config, "second", events);
      second.start(curator);
      // During this half second the second node must not start its monitor while the first still
      // leads.
      Thread.sleep(500);
      assertFalse(events.toString(), events.contains("second started"));
      // Shutting the first node down gives up its lead; the event order then shows the first
      // monitor stopped before the second started.
      first.shutdown();
      await("the second node leads", contains(events, "second started"));
      assertTrue(events.toString(), events.indexOf("first stopped") < events.indexOf("second started"));
      second.shutdown();
      curator.close();
    }
  }

  private static LeaderComponent leader(CuratorComponent curator, ConfigurationComponent config, final String name,
                                        final List<String> events) {
    final UsageMonitor monitor = new UsageMonitor(null, config, null, null, null) {
      @Override
      public void start() {
        events.add(name + " started");
      }

      @Override
      public void shutdown() {
        events.add(name + " stopped");
      }
    };
    // Each node gets its own injector, which supplies LeaderComponent with this node's monitor.
    return new LeaderComponent(curator, Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(UsageMonitor.class).toInstance(monitor);
      }
    }));
  }

  private static Callable<Boolean> contains(final List<String> events, final String event) {
    return new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return events.contains(event);
      }
    };
  }

  private static MetricValue counter(String name, long value) {
    // Samples are typed as RATE; RateConverter turns each into the change since the previous
    // sample of the same name.
    return new MetricValue(name, MetricValue.Type.RATE, value);
  }

  @Test
  public void countersBecomeRatesBetweenSamples() {
    // requests first yields its own value, 10; then 15 − 10 = 5; then 3, below 15, is taken as a
    // restart and yields 3; other has its own history and yields 7.
    RateConverter converter = new RateConverter();
    assertEquals(Long.valueOf(10), converter.convertToRate(counter("requests", 10L)));
    assertEquals(Long.valueOf(5), converter.convertToRate(counter("requests", 15L)));
    // a counter that went back (a restart) counts from zero again
    assertEquals(Long.valueOf(3), converter.convertToRate(counter("requests", 3L)));
    assertEquals(Long.valueOf(7), converter.convertToRate(counter("other", 7L)));
  }
}
