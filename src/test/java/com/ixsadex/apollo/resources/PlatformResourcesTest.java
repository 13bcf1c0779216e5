/*
 * Checks the platform's own HTTP resources on the running program: resource status, configurations
 * kept in ZooKeeper, history, introspection, node registration, audit logging and registration
 * data. The class setup starts the program and waits until every name in SELF_REGISTERED is listed
 * as up. The statically imported call reaches resources by path. The four-argument
 * RunningProgram.call takes a full URL, used for Solr and for a request that needs its own content
 * type.
 */
package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.service.RunningProgram.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform's own resources, through the running program's HTTP interface.
 */
public class PlatformResourcesTest {

  /**
   * Names these resources register under; they appear as keys of /nodes/up and /introspect.
   */
  private static final List<String> SELF_REGISTERED =
      Arrays.asList("configurations-v1", "history-v1", "introspect-v1", "nodes-v1", "registration-v1");

  @BeforeClass
  public static void start() throws Exception {
    RunningProgram.start();
    // the resources register themselves once ZooKeeper is ready
    long deadline = System.currentTimeMillis() + 30000;
    // Polls every 200 ms for up to 30 seconds. The loop ends quietly at the deadline, leaving the
    // tests' own asserts to report a missing registration.
    while (!call("GET", "/nodes/up", null).json(Map.class).keySet().containsAll(SELF_REGISTERED)
        && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
  }

  @Test
  public void rootAnswersOkAndResourcesAreRegistered() throws Exception {
    Reply root = call("GET", "", null);
    assertEquals(200, root.status);
    assertTrue(root.body.contains("ok"));
    Map<?, ?> up = call("GET", "/nodes/up", null).json(Map.class);
    assertTrue(up.toString(), up.keySet().containsAll(SELF_REGISTERED));
    // nodes-v1 lists one address: the base address from RunningProgram.start() plus /nodes, shown
    // in list form.
    assertEquals("[" + RunningProgram.start() + "/nodes]", up.get("nodes-v1").toString());
  }

  @Test
  public void everyServiceResourceAnswersItsStatus() throws Exception {
    for (String path : new String[]{"/collections", "/features", "/dynamicSchema", "/stopwords", "/synonyms", "/blobs",
        "/index-pipelines", "/index-stages", "/pipeline-templates/index", "/query-pipelines", "/query-stages",
        "/pipeline-templates/query", "/signals", "/searchLogs", "/reports", "/aggregator", "/scheduler", "/messaging",
        "/usage", "/connectors", "/searchCluster"}) {
      // Each path plus /status must answer 200 with "started":true in its body.
      Reply status = call("GET", path + "/status", null);
      assertEquals(path, 200, status.status);
      assertTrue(path + " " + status.body, status.body.contains("\"started\":true"));
    }
  }

  @Test
  public void configurationsAreStoredInZooKeeperAndFound() throws Exception {
    assertEquals(204, call("PUT", "/configurations/test.put.key", "one").status);
    // The POST goes through the four-argument call so that it can send text/plain; it sets its key
    // just as the PUT does.
    assertEquals(204, RunningProgram.call("POST", RunningProgram.start() + "/configurations/test.post.key", "two", "text/plain").status);
    assertEquals("one", call("GET", "/configurations/test.put.key", null).body);

    // After Java unescaping the pattern is the regex test\.p.*t\.key, which matches both
    // test.put.key and test.post.key.
    Map<?, ?> byPattern = call("GET", "/configurations?pattern=test\\.p.*t\\.key", null).json(Map.class);
    assertEquals("one", byPattern.get("test.put.key"));
    assertEquals("two", byPattern.get("test.post.key"));
    assertEquals(204, call("PUT", "/configurations/x.test.post.other", "three").status);
    // The prefix is matched from the start of the key: test.post.key matches, but
    // x.test.post.other and test.put.key do not, giving exactly 1 entry.
    Map<?, ?> byPrefix = call("GET", "/configurations?prefix=test.post", null).json(Map.class);
    assertEquals(1, byPrefix.size());

    // Reads ZooKeeper directly to show where values live: under /apollo/config/ plus the key.
    // RetryOneTime(100) retries a failed operation once after 100 ms, and try-with-resources
    // closes the client.
    try (CuratorFramework zk = CuratorFrameworkFactory.newClient(RunningProgram.zkConnect(), new RetryOneTime(100))) {
      zk.start();
      assertTrue(new String(zk.getData().forPath("/apollo/config/test.put.key"), "UTF-8").contains("one"));
    }
  }

  @Test
  public void historyOfServicesAndItems() throws Exception {
    // History is kept at two levels: an entry for the service and entries for its items.
    assertEquals(204, call("PUT", "/history/svc", "{\"status\":\"started\",\"source\":\"test\"}").status);
    assertEquals(204, call("PUT", "/history/svc/items/item1", "{\"status\":\"done\"}").status);
    assertTrue(call("GET", "/history", null).json(List.class).contains("svc"));
    assertTrue(call("GET", "/history/svc", null).body.contains("\"status\":\"started\""));
    // Item listing gives item names only.
    assertEquals("[item1]", call("GET", "/history/svc/items", null).json(List.class).toString());
    assertTrue(call("GET", "/history/svc/items/item1", null).body.contains("\"status\":\"done\""));

    // Deleting the item leaves the service's entry, which then lists no items; deleting the
    // service removes it from /history.
    assertEquals(204, call("DELETE", "/history/svc/items/item1", null).status);
    assertEquals("[]", call("GET", "/history/svc/items", null).json(List.class).toString());
    assertEquals(204, call("DELETE", "/history/svc", null).status);
    assertTrue(!call("GET", "/history", null).json(List.class).contains("svc"));
  }

  @Test
  public void introspectionDescribesRegisteredServices() throws Exception {
    Map<?, ?> all = call("GET", "/introspect", null).json(Map.class);
    assertTrue(all.keySet().containsAll(SELF_REGISTERED));
    Map<?, ?> nodes = call("GET", "/introspect/nodes-v1", null).json(Map.class);
    // An introspection entry gives the resource's base uri and its methods, each with its own uri.
    assertEquals("/nodes", nodes.get("uri"));
    assertTrue(nodes.get("methods").toString().contains("uri=/nodes/upByHost"));
    assertEquals(404, call("GET", "/introspect/nothing-v1", null).status);
  }

  @Test
  public void localIntrospectionDescribesThisNodesServices() throws Exception {
    // With local=true the keys are this node's plain resource names, without the -v1 suffix.
    Map<?, ?> local = call("GET", "/introspect?local=true", null).json(Map.class);
    assertTrue(local.keySet().toString(), local.keySet().containsAll(Arrays.asList("introspect", "nodes", "collections")));
  }

  @Test
  public void nodesByServiceAndByHost() throws Exception {
    String base = RunningProgram.start();
    // The host key is the base address cut before /api.
    String host = base.substring(0, base.indexOf("/api"));
    Map<?, ?> byHost = call("GET", "/nodes/upByHost", null).json(Map.class);
    assertTrue(byHost.toString(), ((List<?>) byHost.get(host)).containsAll(SELF_REGISTERED));
    assertEquals("[127.0.0.1]", call("GET", "/nodes/hosts", null).json(List.class).toString());
  }

  @Test
  public void auditedCallsAreLoggedOnceAuditIsSwitchedOn() throws Exception {
    // Audit is switched on through a configuration key. The finally block switches it off again,
    // so later calls are not audited even if this test fails.
    assertEquals(204, call("PUT", "/configurations/com.ixsadex.apollo.audit.enabled", "true").status);
    try {
      assertEquals(204, call("PUT", "/history/audited", "{\"status\":\"x\"}").status);
      // the audit logger's lines go to the program's log, which the harness has stored in Solr
      String query = RunningSolr.solrUrl() + "/logs/select?wt=json&q=message_t:audited";
      long deadline = System.currentTimeMillis() + 30000;
      // Each round commits the logs collection and queries again every 500 ms; the assert fails
      // the test once 30 seconds pass with no single matching line.
      while (!RunningProgram.call("GET", query, null, null).body.contains("\"numFound\":1")) {
        RunningProgram.call("GET", RunningSolr.solrUrl() + "/logs/update?commit=true", null, null);
        assertTrue(System.currentTimeMillis() < deadline);
        Thread.sleep(500);
      }
    } finally {
      call("PUT", "/configurations/com.ixsadex.apollo.audit.enabled", "false");
    }
  }

  @Test
  public void registrationIsUpdatedAndRead() throws Exception {
    // The registration data is replaced by PUT and read back field by field.
    assertEquals(204, call("PUT", "/registration", "{\"company\":\"ixsadex\",\"email\":\"a@b.c\"}").status);
    Map<?, ?> data = call("GET", "/registration", null).json(Map.class);
    assertEquals("ixsadex", data.get("company"));
    assertEquals("a@b.c", data.get("email"));
  }
}
