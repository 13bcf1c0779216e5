/*
 * Runs the aggregation and item-similarity jobs on the program's Spark setup and checks them
 * against the local path, the reported job status, LLR values computed here, and the ZooKeeper
 * registrations. Class setup posts seeded random signals into two collections. spark_clicks gets
 * mixed click and cart signals by query and item. spark_users gets user-to-item clicks, whose
 * picks CLICKED keeps so that llr can recompute the similarities. Aggregations go through the
 * aggregator resource with a fixed time. solrDocsByJob reads their Solr output back, grouped by
 * job and stripped of per-run fields, so runs can be compared as sets.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.mahout.math.stats.LogLikelihood;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Spark jobs through the running program: its Spark master and worker, the driver JVM it
 * spawns, the aggregator resource's Spark path.
 */
public class SparkJobsTest {

  private static final String CLICKS = "spark_clicks";
  private static final String USERS = "spark_users";
  /** The aggregations' NOW, the same for the local and the Spark run: within their 30 days. */
  private static final String TIME = Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS).toString();
  /**
   * Click aggregation grouped by item and query, used for both the local and the Spark run.
   */
  private static final String CLICK_AGGREGATION = "{\"signalTypes\":[\"click\"],\"groupingFields\":[\"doc_id_s\",\"query_s\"],\"aggregator\":\"click\"}";

  /** user -> items clicked, as posted to USERS */
  private static final Map<String, Set<String>> CLICKED = new HashMap<>();

  @BeforeClass
  public static void signals() throws Exception {
    RunningProgram.start();
    // A fixed seed gives the same signals on every run.
    Random random = new Random(7);
    String[] queries = {"shoes", "boots", "hat"};
    StringBuilder clicks = new StringBuilder("[");
    for (int i = 0; i < 120; i++) {
      // Every third signal (i = 0, 3, ..., 117) is a cart signal, 40 of the 120; the rest are
      // clicks. Each signal picks an item from p0 to p5 and one of three queries.
      clicks.append(i > 0 ? "," : "").append("{\"type\":\"").append(i % 3 == 0 ? "cart" : "click")
          .append("\",\"params\":{\"docId\":\"p").append(random.nextInt(6)).append("\",\"query\":\"")
          .append(queries[random.nextInt(3)]).append("\"}}");
    }
    post(CLICKS, clicks.append("]").toString());

    StringBuilder users = new StringBuilder("[");
    for (int u = 0; u < 12; u++) {
      Set<String> items = new HashSet<>();
      // Each user gets exactly four distinct items out of i0 to i7; repeats are absorbed by the
      // set until four are drawn.
      while (items.size() < 4) {
        items.add("i" + random.nextInt(8));
      }
      CLICKED.put("u" + u, items);
      for (String item : items) {
        // One click per item, all under query "q", so 12 users give 48 item signals.
        users.append(users.length() > 1 ? "," : "").append("{\"type\":\"click\",\"params\":{\"docId\":\"").append(item)
            .append("\",\"userId\":\"u").append(u).append("\",\"query\":\"q\"}}");
      }
    }
    // a signal without an item adds nothing to the item similarity
    post(USERS, users.append(",{\"type\":\"click\",\"params\":{\"userId\":\"u0\",\"query\":\"q\"}}]").toString());
  }

  private static void post(String collection, String signals) throws Exception {
    // The collection is created and its signals feature enabled before the signals are posted; the
    // jobs below read collection + "_signals" and write collection + "_signals_aggr".
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + collection + "\"}").status);
    assertEquals(204, RunningProgram.call("PUT", "/collections/" + collection + "/features/signals", "{\"enabled\":true}").status);
    assertEquals(204, RunningProgram.call("POST", "/signals/" + collection + "?commit=true", signals).status);
  }

  private static Map<?, ?> aggregate(String collection, String query, String definition) throws Exception {
    // sync=true makes the call return the finished job's result. TIME fixes NOW, so the local and
    // Spark runs see the same window. query adds options such as &spark=true.
    Reply reply = RunningProgram.call("POST", "/aggregator/jobs/" + collection + "?sync=true&time=" + TIME + query, definition);
    assertEquals(reply.body, 200, reply.status);
    return reply.json(Map.class);
  }

  /**
   * The documents of an aggregation job's run by job id (aggr_job_id_s), each without the fields
   * that tell one run from another.
   */
  private static Map<String, Set<Map<String, Object>>> solrDocsByJob(String collection, String query) throws Exception {
    // rows=1000 bounds how many documents are read back.
    Map<?, ?> answer = RunningProgram.MAPPER.readValue(RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + collection
        + "/select?wt=json&rows=1000&q=" + query, null, null).body, Map.class);
    Map<String, Set<Map<String, Object>>> docs = new HashMap<>();
    for (Object o : (List<?>) ((Map<?, ?>) answer.get("response")).get("docs")) {
      @SuppressWarnings("unchecked")
      Map<String, Object> doc = new HashMap<>((Map<String, Object>) o);
      // Documents without an aggregation job id end up under the key "null", which the
      // item-similarity test reads.
      String job = String.valueOf(doc.remove("aggr_job_id_s"));
      // These fields differ from run to run, so removing them lets equal aggregations compare
      // equal.
      for (String field : new String[]{"id", "_version_", "aggr_id_s", "timestamp_tdt", "tz_timestamp_txt"}) {
        doc.remove(field);
      }
      if (!docs.containsKey(job)) {
        docs.put(job, new HashSet<Map<String, Object>>());
      }
      // Because each job's documents form a set, identical documents of one job collapse into one.
      docs.get(job).add(doc);
    }
    return docs;
  }

  @Test
  public void aggregationOnSparkComputesWhatTheLocalPathComputes() throws Exception {
    String output = CLICKS + "_signals_aggr";
    // Job ids already in the output, from earlier runs in the same program, are set aside.
    Set<String> before = solrDocsByJob(output, "*:*").keySet();
    Map<?, ?> local = aggregate(CLICKS + "_signals", "", CLICK_AGGREGATION);
    String localJob = (String) local.get("jobId");
    Map<?, ?> spark = aggregate(CLICKS + "_signals", "&spark=true", CLICK_AGGREGATION);
    assertEquals("finished", spark.get("state"));
    // The local result nests its stats under "signals"; the Spark result has them at the top.
    Map<?, ?> localStats = (Map<?, ?>) ((Map<?, ?>) local.get("signals")).get("stats");
    Map<?, ?> sparkStats = (Map<?, ?>) spark.get("stats");
    assertEquals(localStats.get("raw"), sparkStats.get("raw"));
    assertEquals(localStats.get("aggregated"), sparkStats.get("aggregated"));
    int aggregated = ((Number) sparkStats.get("aggregated")).intValue();
    assertTrue(aggregated > 0);

    // the two runs' documents, once both are searchable
    Set<Map<String, Object>> localDocs = null;
    Set<Map<String, Object>> sparkDocs = null;
    long deadline = System.currentTimeMillis() + 30000;
    // Polls every 500 ms for up to 30 s until both runs' documents are searchable in full; the
    // Spark run is the one job id that is neither earlier nor local.
    while ((sparkDocs == null || localDocs.size() < aggregated || sparkDocs.size() < aggregated) && System.currentTimeMillis() < deadline) {
      Thread.sleep(500);
      Map<String, Set<Map<String, Object>>> byJob = solrDocsByJob(output, "*:*");
      localDocs = byJob.get(localJob);
      byJob.keySet().removeAll(before);
      byJob.remove(localJob);
      // If more than one new job id remains, no Spark run can be singled out, and the loop keeps
      // waiting.
      sparkDocs = byJob.size() == 1 ? byJob.values().iterator().next() : null;
    }
    assertEquals(aggregated, localDocs.size());
    // The two runs must have written the same documents once the per-run fields are gone.
    assertEquals(localDocs, sparkDocs);
  }

  @Test
  public void statusIsReportedWhileTheJobRuns() throws Exception {
    // Without sync the call returns while the job runs; its status is keyed collection:jobId.
    Reply submitted = RunningProgram.call("POST", "/aggregator/jobs/" + CLICKS + "_signals?spark=true", CLICK_AGGREGATION);
    assertEquals(submitted.body, 200, submitted.status);
    String key = CLICKS + "_signals:" + submitted.json(Map.class).get("jobId");
    boolean stagesSeen = false;
    boolean done = false;
    long deadline = System.currentTimeMillis() + 300000;
    while (!done && System.currentTimeMillis() < deadline) {
      // the Spark jobs running, with their Spark jobs and stages
      Map<?, ?> active = (Map<?, ?>) ((Map<?, ?>) RunningProgram.call("GET", "/aggregator", null).json(Map.class)
          .values().iterator().next()).get("active_workers");
      List<?> status = (List<?>) active.get(key);
      // Stages count as seen once the first Spark job lists any stage status.
      stagesSeen |= status != null && !status.isEmpty() && !((List<?>) ((Map<?, ?>) status.get(0)).get("stageStatus")).isEmpty();
      // Done only when the key is gone after stages were seen; a job that vanished before any
      // stage was seen does not count.
      done = stagesSeen && status == null;
      Thread.sleep(50);
    }
    assertTrue("stages were reported", stagesSeen);
    assertTrue("the job was done", done);
  }

  @Test
  public void itemSimilarityWritesCooccurrencesToSolr() throws Exception {
    // Users form the rows and items the columns, read from the click signals; each output document
    // holds one item, its similar items and their strengths.
    String job = "{\"type\":\"item-similarity\",\"inputProperties\":[{\"collection\":\"" + USERS + "_signals\","
        + "\"rowFieldName\":\"user_id_s\",\"columnFieldName\":\"doc_id_s\",\"query\":\"type_s:click\"}],"
        + "\"outputProperties\":{\"rowFieldName\":\"item_id_s\",\"columnFieldName\":\"similar_id_ss\","
        + "\"columnStrengthFieldName\":\"similarity_ds\",\"collection\":\"" + USERS + "_signals_aggr\"},"
        + "\"maxPrefs\":500,\"maxSimilaritiesPerItem\":100}";
    Map<?, ?> result = aggregate(USERS + "_signals", "&spark=true", job);
    // Gives Solr time to make the written documents searchable.
    Thread.sleep(1500);
    // its documents have no aggregation job id
    Set<Map<String, Object>> docs = solrDocsByJob(USERS + "_signals_aggr", "similarity_type_s:self").get("null");
    Set<String> items = new HashSet<>();
    for (Set<String> clicked : CLICKED.values()) {
      items.addAll(clicked);
    }
    // One document per distinct clicked item; the signal without an item adds none.
    assertEquals(items.size(), docs.size());
    assertEquals(items.size(), result.get("stats"));
    int checked = 0;
    for (Map<String, Object> doc : docs) {
      String item = (String) doc.get("item_id_s");
      List<?> similar = (List<?>) doc.get("similar_id_ss");
      List<?> strengths = (List<?>) doc.get("similarity_ds");
      // An item is never listed as similar to itself.
      assertFalse(similar.contains(item));
      for (int i = 0; i < similar.size(); i++) {
        // Each stored strength must match the LLR recomputed from CLICKED to within 1e-6.
        assertEquals(llr(item, (String) similar.get(i)), ((Number) strengths.get(i)).doubleValue(), 1e-6);
        checked++;
      }
    }
    assertTrue(checked > 0);
  }

  /** Log-likelihood ratio of two items clicked by the same users. */
  private static double llr(String a, String b) {
    // Sorts the 12 users into a 2x2 table. For example, if 2 clicked both, 2 only a and 1 only b,
    // the other 7 count as neither, and the ratio is taken of (2, 2, 1, 7).
    long both = 0, onlyA = 0, onlyB = 0, neither = 0;
    for (Set<String> clicked : CLICKED.values()) {
      boolean hasA = clicked.contains(a);
      boolean hasB = clicked.contains(b);
      if (hasA && hasB) {
        both++;
      } else if (hasA) {
        onlyA++;
      } else if (hasB) {
        onlyB++;
      } else {
        neither++;
      }
    }
    // The argument order is both, a without b, b without a, neither.
    return LogLikelihood.logLikelihoodRatio(both, onlyA, onlyB, neither);
  }

  @Test
  public void oneDriverJvmIsRegisteredUnderSparkDrivers() throws Exception {
    // Runs a Spark aggregation first, so that a driver has been started.
    aggregate(CLICKS + "_signals", "&spark=true", CLICK_AGGREGATION);
    // Unlike the scheduler test's client, this one has no namespace, so paths spell out /apollo.
    CuratorFramework curator = CuratorFrameworkFactory.newClient(RunningProgram.zkConnect(), new RetryOneTime(100));
    curator.start();
    try {
      List<String> drivers = curator.getChildren().forPath("/apollo/spark-drivers");
      // However many Spark jobs ran before, exactly one driver is registered.
      assertEquals(1, drivers.size());
      Map<?, ?> registration = RunningProgram.MAPPER.readValue(curator.getData().forPath("/apollo/spark-drivers/" + drivers.get(0)), Map.class);
      assertEquals("127.0.0.1", registration.get("hostname"));
      // Exactly one Spark master service and one worker are registered as well.
      assertEquals(1, curator.getChildren().forPath("/apollo/services/spark-master-v1").size());
      assertEquals(1, curator.getChildren().forPath("/apollo/spark-workers").size());
    } finally {
      curator.close();
    }
  }
}
