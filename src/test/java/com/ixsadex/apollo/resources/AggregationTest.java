/*
 * Drives the aggregator endpoints of a running program end to end: a class setup indexes ten
 * signals into the IN collection, and each test defines aggregations or runs jobs with a fixed
 * reference time, then reads the results back from the OUT collection through Solr's select
 * handler. Jobs run with sync=true reply once finished, so their output can be queried right away;
 * one test instead starts jobs asynchronously and polls until they stop. Tests share the signals
 * and the output collection, so each one selects its own results by aggregation id.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Aggregation definitions and aggregation jobs through the running program: signals indexed into
 * Solr, aggregated by the local workers and written to the signals' aggregation collection.
 */
public class AggregationTest {

  /**
   * Jobs on IN write to OUT, which the stored-aggregation test confirms through the job's
   * output_collection.
   */
  private static final String IN = "aggr_signals";
  private static final String OUT = "aggr_signals_aggr";
  private static final String AGG = "/aggregator";
  /** The reference time (NOW) of the jobs: the default time range is [NOW-30DAYS/DAY TO NOW}. */
  private static final String TIME = "2025-01-10T12:00:00Z";

  @BeforeClass
  public static void signals() throws Exception {
    RunningProgram.start();
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + IN + "\"}").status);
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + OUT + "\"}").status);
    // Prices and times are chosen so the sums, maxima, age weights and sessions below come out
    // exact; s1 to s5 are the only clicks between NOW-30DAYS/DAY and NOW.
    String docs = "["
        + signal("s1", "click", "u1", "d1", "shoes", "2025-01-10T10:00:00Z", 10)
        + "," + signal("s2", "click", "u1", "d2", "shoes", "2025-01-10T10:02:00Z", 20)
        + "," + signal("s3", "click", "u1", "d1", "boots", "2025-01-10T10:30:00Z", 30)
        + "," + signal("s4", "click", "u2", "d1", "shoes", "2025-01-10T11:00:00Z", 40)
        + "," + signal("s5", "click", "u2", "d2", "shoes", "2025-01-10T11:01:00Z", 50)
        + "," + signal("s6", "view", "u2", "d3", "shoes", "2025-01-10T11:02:00Z", 60)
        // out of the default time range: too old, and after NOW
        + "," + signal("s7", "click", "u1", "d1", "shoes", "2024-11-01T10:00:00Z", 70)
        + "," + signal("s8", "click", "u1", "d1", "shoes", "2025-01-11T10:00:00Z", 80)
        // after NOW too: two values for the single-valued ok_b, which Solr refuses
        + ",{\"id\":\"s9\",\"type_s\":\"refused\",\"doc_id_s\":\"d1\",\"timestamp_tdt\":\"2025-06-01T10:00:00Z\",\"ok_b\":true}"
        + ",{\"id\":\"s10\",\"type_s\":\"refused\",\"doc_id_s\":\"d1\",\"timestamp_tdt\":\"2025-06-01T11:00:00Z\",\"ok_b\":false}"
        + "]";
    // Posted straight to Solr's update handler with commit=true so the signals are searchable
    // before any job reads them.
    Reply r = RunningProgram.call("POST", RunningSolr.solrUrl() + "/" + IN + "/update?commit=true", docs, "application/json");
    assertEquals(r.body, 200, r.status);
  }

  /**
   * Field suffixes follow Solr's dynamic field names: _s strings, _tdt dates, _d doubles.
   */
  private static String signal(String id, String type, String user, String doc, String query, String time, double price) {
    return "{\"id\":\"" + id + "\",\"type_s\":\"" + type + "\",\"user_id_s\":\"" + user + "\",\"doc_id_s\":\"" + doc
        + "\",\"query_s\":\"" + query + "\",\"timestamp_tdt\":\"" + time + "\",\"price_d\":" + price + "}";
  }

  private static Reply call(String method, String path, String json) throws Exception {
    return RunningProgram.call(method, AGG + path, json);
  }

  /** The documents of the output collection matching the query, sorted by sort. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> output(String query, String sort) throws Exception {
    // rows=100 is above any result count these tests produce, so no result is cut off.
    String url = RunningSolr.solrUrl() + "/" + OUT + "/select?wt=json&rows=100&q=" + URLEncoder.encode(query, "UTF-8")
        + "&sort=" + URLEncoder.encode(sort, "UTF-8");
    Map<String, Object> body = RunningProgram.call("GET", url, null, null).json(Map.class);
    // Solr's JSON reply nests the documents under response.docs.
    return (List<Map<String, Object>>) ((Map<String, Object>) body.get("response")).get("docs");
  }

  /** The state of the job of the aggregation on IN. */
  private static Object state(String id) throws Exception {
    // Reads the state field from the status of the job of aggregation id on IN.
    return call("GET", "/jobs/" + IN + "/" + id, null).json(Map.class).get("state");
  }

  private static void awaitNoJobs() throws Exception {
    long deadline = System.currentTimeMillis() + 30000;
    // The job list of IN is the literal [] once no job runs; it is polled every 100 ms for at most
    // 30 seconds.
    while (!call("GET", "/jobs/" + IN, null).body.equals("[]")) {
      assertTrue("the job did not stop", System.currentTimeMillis() < deadline);
      Thread.sleep(100);
    }
  }

  /** The id of the aggregation a job ran (an inline definition gets a new one). */
  private static String aggregationId(Reply run) throws Exception {
    return (String) ((Map<?, ?>) run.json(Map.class).get("aggregation")).get("id");
  }

  @Test
  public void aggregationsAreDefinedListedUpdatedAndDeletedBesideTheSeededSessionize() throws Exception {
    // sessionize exists before any POST, as a definition the program seeds.
    Map<?, ?> sessionize = call("GET", "/aggregations/sessionize", null).json(Map.class);
    assertEquals("special", sessionize.get("aggregator"));
    assertEquals("[user_id_s]", sessionize.get("groupingFields").toString());
    String schema = call("GET", "/aggregations/schema", null).body;
    assertTrue(schema, schema.contains("\"groupingFields\"") && schema.contains("\"aggregates\""));

    String definition = "{\"id\":\"a_crud\",\"groupingFields\":[\"doc_id_s\"],\"aggregator\":\"simple\","
        + "\"aggregates\":[{\"type\":\"sum\",\"sourceFields\":[\"price_d\"],\"targetField\":\"sum_d\"}]}";
    assertEquals(204, call("POST", "/aggregations", definition).status);
    assertTrue(call("GET", "/aggregations", null).json(List.class).containsAll(Arrays.asList("a_crud", "sessionize")));
    Map<?, ?> got = call("GET", "/aggregations/a_crud", null).json(Map.class);
    assertTrue(got.toString(), got.get("aggregates").toString().contains("targetField=sum_d"));
    // Replacing the grouping field through PUT must show in the next GET.
    assertEquals(204, call("PUT", "/aggregations/a_crud", definition.replace("doc_id_s", "query_s")).status);
    assertEquals("[query_s]", call("GET", "/aggregations/a_crud", null).json(Map.class).get("groupingFields").toString());
    // a definition that breaks the schema is refused
    assertEquals(400, call("POST", "/aggregations", "{\"id\":\"\"}").status);
    // After the delete the definition is gone from both the single GET and the list.
    assertEquals(204, call("DELETE", "/aggregations/a_crud", null).status);
    assertEquals(404, call("GET", "/aggregations/a_crud", null).status);
    assertFalse(call("GET", "/aggregations", null).body.contains("a_crud"));
  }

  @Test
  public void aStoredAggregationAggregatesTheSignalsOfItsTypesInItsTimeRangeAndItsOutputIsDeleted() throws Exception {
    // The definition also holds an aggregate of an unknown type; the job still finishes.
    assertEquals(204, call("POST", "/aggregations", "{\"id\":\"a_docs\",\"aggregator\":\"simple\",\"groupingFields\":[\"doc_id_s\"],"
        + "\"signalTypes\":[\"click\"],\"aggregates\":["
        + "{\"type\":\"sum\",\"sourceFields\":[\"price_d\"],\"targetField\":\"sum_d\"},"
        + "{\"type\":\"max\",\"sourceFields\":[\"price_d\"],\"targetField\":\"max_d\"},"
        + "{\"type\":\"cardinality\",\"sourceFields\":[\"user_id_s\"],\"targetField\":\"users_l\"},"
        + "{\"type\":\"nosuchfunction\",\"sourceFields\":[\"price_d\"]}]}").status);
    // sync=true makes the reply wait until the job ends, and time sets the NOW the default range
    // is measured from.
    Reply run = call("POST", "/jobs/" + IN + "/a_docs?sync=true&time=" + TIME, null);
    assertEquals(run.body, 200, run.status);
    assertEquals(run.body, "finished", run.json(Map.class).get("state"));
    assertEquals(OUT, run.json(Map.class).get("output_collection"));
    Map<?, ?> status = call("GET", "/jobs/" + IN + "/a_docs", null).json(Map.class);
    assertEquals("finished", status.get("state"));
    // Five signals are processed, the clicks s1 to s5: s6 is a view, s7 too old, s8 after NOW, s9
    // and s10 of another type.
    assertEquals(5, ((Map<?, ?>) ((Map<?, ?>) status.get("signals")).get("stats")).get("processed"));

    // the clicks from NOW-30DAYS/DAY up to NOW: not s6 (a view), s7 (too old) or s8 (after NOW)
    List<Map<String, Object>> docs = output("aggr_id_s:a_docs", "doc_id_s asc");
    assertEquals(docs.toString(), 2, docs.size());
    assertEquals("d1", docs.get(0).get("doc_id_s"));
    // d1 gathers s1, s3 and s4: 3 clicks, 10+30+40 = 80, largest 40, users u1 and u2; d2 gathers
    // s2 and s5: 20+50 = 70.
    assertEquals(3, docs.get(0).get("count_i"));
    assertEquals(80.0, docs.get(0).get("sum_d"));
    assertEquals(40.0, docs.get(0).get("max_d"));
    assertEquals(2, docs.get(0).get("users_l"));
    assertEquals("d2", docs.get(1).get("doc_id_s"));
    assertEquals(70.0, docs.get(1).get("sum_d"));

    // a second run adds its own results; the first job's output, then all, are deleted
    String firstJob = (String) run.json(Map.class).get("jobId");
    String secondJob = (String) call("POST", "/jobs/" + IN + "/a_docs?sync=true&time=" + TIME, null).json(Map.class).get("jobId");
    // Each run writes its own two documents, so two runs leave four.
    assertEquals(4, output("aggr_id_s:a_docs", "id asc").size());
    assertEquals(204, call("DELETE", "/jobs/" + IN + "/a_docs/output?jobId=" + firstJob, null).status);
    docs = output("aggr_id_s:a_docs", "id asc");
    assertEquals(2, docs.size());
    // Deleting by jobId kept only the second job's documents, marked with its id in aggr_job_id_s.
    assertEquals(secondJob, docs.get(0).get("aggr_job_id_s"));
    assertEquals(secondJob, docs.get(1).get("aggr_job_id_s"));
    // Without jobId the delete removes every output of the aggregation.
    assertEquals(204, call("DELETE", "/jobs/" + IN + "/a_docs/output", null).status);
    assertEquals(0, output("aggr_id_s:a_docs", "id asc").size());
  }

  @Test
  public void runningJobsAreListedReportedAndCancelledByIdByCollectionOrAll() throws Exception {
    // a script that sleeps on each signal, one signal a page, keeps the job running for a while
    assertEquals(204, call("POST", "/aggregations", "{\"id\":\"a_slow\",\"aggregator\":\"simple\",\"groupingFields\":[\"doc_id_s\"],"
        + "\"parameters\":[{\"key\":\"aggregateScript\",\"value\":\"java.lang.Thread.sleep(500)\"}]}").status);
    // The same start and checks are repeated for each way of cancelling: the one job, every job of
    // the collection, then all jobs.
    for (String stop : new String[] {"/jobs/" + IN + "/a_slow", "/jobs/" + IN, "/jobs"}) {
      // Started without sync, so the reply comes while the slow script is still sleeping.
      Reply started = call("POST", "/jobs/" + IN + "/a_slow?rows=1&time=" + TIME, null);
      assertEquals(started.body, 200, started.status);
      assertEquals("[a_slow]", String.valueOf(((Map<?, ?>) call("GET", "/jobs", null).json(Map.class).get("activeJobs")).get(IN)));
      assertEquals("[\"a_slow\"]", call("GET", "/jobs/" + IN, null).body);
      // The root endpoint reports workers keyed by collection:aggregation id.
      Map<?, ?> workers = (Map<?, ?>) ((Map<?, ?>) call("GET", "", null).json(Map.class).values().iterator().next()).get("active_workers");
      assertTrue(workers.toString(), workers.containsKey(IN + ":a_slow"));
      // a second start of the running job is refused
      assertEquals(400, call("POST", "/jobs/" + IN + "/a_slow?rows=1&time=" + TIME, null).status);

      assertEquals(204, call("DELETE", stop, null).status);
      awaitNoJobs();
      // The stopped job reports interrupted, not finished.
      assertEquals(stop, "interrupted", state("a_slow"));
    }
  }

  @Test
  public void clickAggregatorWeighsClicksByAgeAndSumsTheOtherFields() throws Exception {
    // half-life of one hour before NOW; user_id_s is not copied into the results
    Reply run = call("POST", "/jobs/" + IN + "?sync=true&time=" + TIME, "{\"aggregator\":\"click\","
        + "\"groupingFields\":[\"doc_id_s\",\"query_s\"],\"signalTypes\":[\"click\"],"
        + "\"parameters\":[{\"key\":\"halfLife\",\"value\":\"3600\"},{\"key\":\"specialFields\",\"value\":\"user_id_s\"}]}");
    assertEquals(run.body, 200, run.status);
    // Groups sort as d1 boots, d1 shoes, d2 shoes, so index 1 is d1 shoes.
    List<Map<String, Object>> docs = output("aggr_id_s:" + aggregationId(run), "doc_id_s asc,query_s asc");
    assertEquals(docs.toString(), 3, docs.size());
    // d1 "boots": one click 1.5 hours old; d1 "shoes": clicks 2 hours and 1 hour old
    assertEquals(0.1 * Math.pow(2, -1.5), (Double) docs.get(0).get("weight_d"), 1e-6);
    Map<String, Object> shoes = docs.get(1);
    assertEquals("shoes", shoes.get("query_s"));
    // d1 shoes holds s1, two hours old with weight 0.1 × 0.25, and s4, one hour old with 0.1 ×
    // 0.5, giving 0.075; its prices 10 and 40 are summed to 50.
    assertEquals(0.1 * 0.25 + 0.1 * 0.5, (Double) shoes.get("weight_d"), 1e-6);
    assertEquals(2, shoes.get("count_i"));
    assertEquals(50.0, shoes.get("price_d"));
    assertFalse(shoes.containsKey("user_id_s"));
  }

  @Test
  public void clickAggregatorStoresEveryGroupWithTheValuesOfAllItsSignals() throws Exception {
    // No specialFields here, so the user ids of a group's signals are kept.
    Reply run = call("POST", "/jobs/" + IN + "?sync=true&time=" + TIME, "{\"aggregator\":\"click\","
        + "\"groupingFields\":[\"doc_id_s\",\"query_s\"],\"signalTypes\":[\"click\"]}");
    assertEquals(run.body, 200, run.status);
    List<Map<String, Object>> docs = output("aggr_id_s:" + aggregationId(run), "doc_id_s asc,query_s asc");
    // d1 "shoes" and d2 "shoes" were clicked by u1 and u2
    assertEquals(docs.toString(), 3, docs.size());
    // d1 shoes gathers s1 by u1 and s4 by u2, so both ids appear in the stored text.
    String users = (String) docs.get(1).get("user_id_s");
    assertTrue(users, users.contains("u1") && users.contains("u2"));
  }

  @Test
  public void statusAndHistoryStayReadableAfterSolrRefusedTheOutput() throws Exception {
    // With NOW moved past s9 and s10, the refused-type group on d1 carries both ok_b values, so
    // writing it to Solr fails.
    Reply run = call("POST", "/jobs/" + IN + "?sync=true&time=2025-06-02T00:00:00Z", "{\"aggregator\":\"click\","
        + "\"groupingFields\":[\"doc_id_s\"],\"signalTypes\":[\"refused\"]}");
    String id = aggregationId(run);
    String status = call("GET", "/jobs/" + IN + "/" + id, null).body;
    assertTrue(status, RunningProgram.MAPPER.readTree(status).toString().contains("SolrException"));
    // The overall status must still parse as JSON after the failure.
    RunningProgram.MAPPER.readTree(call("GET", "", null).body);
    // The history item is keyed by collection:aggregation id.
    String history = RunningProgram.call("GET", "/history/aggregator/items/" + IN + ":" + id, null).body;
    assertTrue(history, RunningProgram.MAPPER.readTree(history).toString().contains("SolrException"));
  }

  @Test
  public void eventMinerAggregatorWritesTheCooccurrencesOfEachSession() throws Exception {
    // Each user's signals are sorted by time; there is no signalTypes, so u2's view s6 counts too.
    Reply run = call("POST", "/jobs/" + IN + "?sync=true&time=" + TIME, "{\"aggregator\":\"em\","
        + "\"groupingFields\":[\"user_id_s\"],\"sort\":\"timestamp_tdt asc\"}");
    assertEquals(run.body, 200, run.status);
    Map<String, Map<String, Object>> entities = new HashMap<>();
    Set<Object> sessionStarts = new HashSet<>();
    for (Map<String, Object> doc : output("aggr_id_s:" + aggregationId(run), "id asc")) {
      entities.put((String) doc.get("entity_id_s"), doc);
      if ("session_id_s".equals(doc.get("entity_type_s"))) {
        sessionStarts.add(doc.get("session_start_time_tdt"));
      }
    }
    // u1's clicks at 10:00 and 10:02 make a session, the one at 10:30 another (5 minutes at most)
    assertEquals(new HashSet<Object>(Arrays.asList("2025-01-10T10:00:00Z", "2025-01-10T10:30:00Z", "2025-01-10T11:00:00Z")),
        sessionStarts);
    // u1's clicked docs are d1, d2 and d1 again, stored as d1 and d2.
    assertEquals(Arrays.asList("d1", "d2"), entities.get("u1").get("out_clicks_ss"));
    // d1 shared a session with d2 (u1, then u2) and with d3 (u2).
    assertEquals(Arrays.asList("d2", "d3"), entities.get("d1").get("co_occurring_docIds_ss"));
    // d3's co-occurrences are compared as a set, since the test fixes no order for them.
    assertEquals(new HashSet<Object>(Arrays.asList("d1", "d2")), new HashSet<Object>((List<?>) entities.get("d3").get("co_occurring_docIds_ss")));
  }

  @Test
  public void theSeededSessionizeTagsEachSignalWithItsUsersSession() throws Exception {
    // The seeded sessionize writes a session_id_s per signal into OUT, so output selects by that
    // field.
    Reply run = call("POST", "/jobs/" + IN + "/sessionize?sync=true&time=" + TIME, null);
    assertEquals(run.body, 200, run.status);
    Map<Object, Object> session = new HashMap<>();
    for (Map<String, Object> doc : output("session_id_s:*", "id asc")) {
      session.put(doc.get("id"), doc.get("session_id_s"));
    }
    // every signal up to NOW (not s8); a new session after 5 minutes without a signal
    assertEquals(session.toString(), new HashSet<Object>(Arrays.asList("s1", "s2", "s3", "s4", "s5", "s6", "s7")), session.keySet());
    // s1 and s2 are two minutes apart, and s4 to s6 one minute each, so they share sessions.
    assertEquals(session.get("s1"), session.get("s2"));
    assertEquals(session.get("s4"), session.get("s5"));
    assertEquals(session.get("s4"), session.get("s6"));
    // s7, s1, s3 and s4 lie in four different sessions: s7 is weeks earlier, s3 comes 28 minutes
    // after s2, and s4 belongs to another user.
    assertEquals(4, new HashSet<Object>(Arrays.asList(session.get("s7"), session.get("s1"), session.get("s3"), session.get("s4"))).size());
  }
}
