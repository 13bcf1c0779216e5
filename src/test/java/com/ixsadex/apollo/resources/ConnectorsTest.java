/*
 * Tests the connectors service by calling its endpoints over HTTP and checking the results in
 * Solr. prepare creates collection C and puts a symbolic link at the Logstash executable's path
 * under the connectors resources directory, pointing at stubs/logstash, so every job runs that
 * script; this has to happen before any job starts. logstash builds data source JSON whose file
 * input points at a log that logFile writes. A job is started with POST /jobs/{id}, polled by
 * awaitOutput until its output counter reaches the expected count, and then stopped or aborted
 * with DELETE, after which history reports each run. solr commits before it searches, so documents
 * just sent are visible.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.Constants;
import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connectors service (connectors-v1) through the running program: connector types, data
 * sources, a Logstash data source's job (the stand-in stubs/logstash as Logstash) indexing into
 * Solr, its history, the security filter in a search and the usage counts.
 */
public class ConnectorsTest {

  /**
   * Collection every data source in this class indexes into.
   */
  private static final String C = "conn_logs";
  private static final String CONNECTORS = "/connectors";

  @BeforeClass
  public static void prepare() throws Exception {
    RunningProgram.start();
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + C + "\"}").status);
    // the Logstash installation the fetcher runs: the stand-in
    File logstash = new File(Constants.CONNECTORS_RESOURCES_DIR, "lucid.logstash/logstash-1.4.2/bin/logstash");
    // createSymbolicLink throws if the path already exists, so a link left by an earlier run is
    // deleted first.
    logstash.getParentFile().mkdirs();
    Files.deleteIfExists(logstash.toPath());
    // The target is made absolute because a relative target would be resolved against the link's
    // own directory.
    Files.createSymbolicLink(logstash.toPath(), new File("stubs/logstash").getAbsoluteFile().toPath());
  }

  private static Reply call(String method, String path, String json) throws Exception {
    return RunningProgram.call(method, CONNECTORS + path, json);
  }

  /** A Logstash data source of collection C reading the file from its start. */
  private static String logstash(String id, File log, String extra) {
    // extra is placed inside properties right after the collection entry, so it must begin with a
    // comma, e.g. ",\"buffer_size\":\"2\"". A null log points the input at /nothing, for data
    // sources that are never run.
    return "{\"id\":\"" + id + "\",\"connector\":\"lucid.logstash\",\"type\":\"logstash\",\"pipeline\":\"default\","
        + "\"properties\":{\"collection\":\"" + C + "\"" + extra + ",\"Logstash Configuration\":"
        + "\"input { file { path => '" + (log != null ? log.getAbsolutePath() : "/nothing") + "' start_position => 'beginning' } }\"}}";
  }

  private static File logFile(String name, String... lines) throws Exception {
    // Every line, the last one included, ends with a newline.
    File log = new File(Constants.CONNECTORS_DATA_DIR, "logs/" + name + ".log");
    log.getParentFile().mkdirs();
    Files.write(log.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    return log;
  }

  /**
   * Fails unless the job status reads with 200, then returns it parsed.
   */
  private static Map<?, ?> job(String id) throws Exception {
    Reply status = call("GET", "/jobs/" + id, null);
    assertEquals(status.body, 200, status.status);
    return status.json(Map.class);
  }

  /** Waits for the job to have sent this many documents, running. */
  private static void awaitOutput(String id, int count) throws Exception {
    // Polls every 300 ms for up to 60 s, failing early if the job reaches EXCEPTION; the failure
    // message is the last status.
    long deadline = System.currentTimeMillis() + 60000;
    Map<?, ?> status;
    do {
      Thread.sleep(300);
      status = job(id);
      assertTrue(status.toString(), System.currentTimeMillis() < deadline && !"EXCEPTION".equals(status.get("state")));
    } while (!Integer.valueOf(count).equals(((Map<?, ?>) status.get("counters")).get("output")));
    assertEquals("RUNNING", status.get("state"));
  }

  private static String solr(String query) throws Exception {
    // The commit comes first so the select sees every document sent so far.
    RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + C + "/update?commit=true", null, null);
    return RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + C + "/select?wt=json&" + query, null, null).body;
  }

  @Test
  public void connectorTypesAndDataSourcesAreListedCreatedUpdatedAndDeleted() throws Exception {
    assertTrue(call("GET", "", null).body.contains("\"lucid.logstash\""));
    assertTrue(call("GET", "/plugins", null).body.contains("\"lucid.logstash\""));
    // The connector offers exactly one type, logstash.
    assertEquals("[\"logstash\"]", call("GET", "/plugins/lucid.logstash/types", null).body);
    assertTrue(call("GET", "/plugins/lucid.logstash/types/logstash", null).body.contains("Logstash Configuration"));
    assertTrue(call("GET", "/pluginsByCategory", null).body.contains("\"Logging\":{\"lucid.logstash\":[{"));
    assertEquals(200, call("GET", "/status", null).status);
    assertEquals(404, call("GET", "/plugins/nothing/types", null).status);

    Reply created = call("POST", "/datasources", logstash("ds_crud", null, ""));
    assertEquals(created.body, 200, created.status);
    // the type's defaults are filled in
    assertEquals("10", ((Map<?, ?>) created.json(Map.class).get("properties")).get("buffer_size"));
    assertTrue(call("GET", "/datasources?collection=" + C, null).body.contains("\"id\":\"ds_crud\""));
    // Filtering by a collection with no data sources gives an empty JSON array.
    assertEquals("[]", call("GET", "/datasources?collection=elsewhere", null).body);
    assertEquals("ds_crud", call("GET", "/datasources/ds_crud", null).json(Map.class).get("id"));
    assertEquals("true", call("PUT", "/datasources/ds_crud", logstash("ds_crud", null, ",\"buffer_size\":\"2\"")).body);
    assertTrue(call("GET", "/datasources/ds_crud", null).body.contains("\"buffer_size\":\"2\""));

    // an invalid data source is refused with what is wrong; an existing id is refused
    Reply invalid = call("POST", "/datasources", logstash("ds_bad", null, ",\"unknown\":1").replace("\"pipeline\":\"default\",", ""));
    assertEquals(400, invalid.status);
    assertTrue(invalid.body, invalid.body.contains("\"validationErrors\"") && invalid.body.contains("properties.unknown")
        && invalid.body.contains("\"pipeline\""));
    assertEquals(404, call("GET", "/datasources/ds_bad", null).status);
    // Creating an existing id is refused with 400 here, not 409.
    assertEquals(400, call("POST", "/datasources", logstash("ds_crud", null, "")).status);

    assertEquals(204, call("DELETE", "/datasources/ds_crud", null).status);
    assertEquals(404, call("GET", "/datasources/ds_crud", null).status);
    assertEquals(404, call("DELETE", "/datasources/ds_crud", null).status);
    // A job cannot be started for a deleted data source.
    assertEquals(404, call("POST", "/jobs/ds_crud", null).status);
  }

  @Test
  public void aLogstashJobIndexesTheLinesOfItsFileAndIsStoppedAbortedAndRecorded() throws Exception {
    File log = logFile("job", "first line", "second line", "third line");
    assertEquals(200, call("POST", "/datasources", logstash("ds_job", log, "")).status);

    Reply started = call("POST", "/jobs/ds_job", null);
    assertEquals(started.body, 200, started.status);
    // Waits until all three lines have been sent.
    awaitOutput("ds_job", 3);
    // a running job is in the way of another start and of the removal of its data source
    assertEquals(409, call("POST", "/jobs/ds_job", null).status);
    assertEquals(409, call("DELETE", "/datasources/ds_job", null).status);
    assertTrue(call("GET", "/jobs", null).body.contains("\"id\":\"ds_job\""));

    // the lines went through the index pipeline into the collection
    String found = solr("q=_lw_data_source_s:ds_job&fl=id&sort=id+asc");
    assertTrue(found, found.contains("\"numFound\":3") && found.contains("\"id\":\"" + log.getAbsolutePath() + "#0\""));
    assertTrue(solr("q=_lw_data_source_s:ds_job").contains("first line"));

    // Stopping answers with the body "true" and leaves the job in STOPPED.
    assertEquals("true", call("DELETE", "/jobs/ds_job", null).body);
    assertEquals("STOPPED", job("ds_job").get("state"));

    // a second run, aborted
    assertEquals(200, call("POST", "/jobs/ds_job", null).status);
    // Counters start again for each run, so the second run also reaches 3.
    awaitOutput("ds_job", 3);
    assertEquals("true", call("DELETE", "/jobs/ds_job?abort=true", null).body);
    assertEquals("ABORTED", job("ds_job").get("state"));

    // History lists the runs oldest first: the stopped run, then the aborted one.
    List<?> history = call("GET", "/history/ds_job", null).json(List.class);
    assertEquals(2, history.size());
    assertEquals("STOPPED", ((Map<?, ?>) history.get(0)).get("state"));
    assertEquals(3, ((Map<?, ?>) ((Map<?, ?>) history.get(0)).get("counters")).get("output"));
    assertEquals("ABORTED", ((Map<?, ?>) history.get(1)).get("state"));
    // The cumulative entry sums both runs: 2 runs and 3 + 3 = 6 documents.
    Map<?, ?> cumulative = (Map<?, ?>) call("GET", "/history/ds_job?cumulative=true", null).json(List.class).get(0);
    assertEquals(2, cumulative.get("total_runs"));
    assertEquals(6, cumulative.get("output"));
    assertEquals(204, call("DELETE", "/datasources/ds_job", null).status);
  }

  @Test
  public void theSecurityFilterOfALogstashCollectionLetsTheSearchThrough() throws Exception {
    assertEquals(200, call("POST", "/datasources", logstash("ds_secure", null, "")).status);
    // One document goes through the default index pipeline directly, without a job.
    assertEquals(200, RunningProgram.call("POST", "/index-pipelines/default/collections/" + C + "/index",
        "[{\"id\":\"secure1\",\"title\":\"visible\"}]").status);
    // Called only for its commit, so the document is searchable.
    solr("q=*:*");
    // Logstash builds no filter: no content
    assertEquals(204, call("GET", "/security_filter/" + C + "?username=ann", null).status);
    // The pipeline applies security trimming before querying Solr.
    assertEquals(200, RunningProgram.call("POST", "/query-pipelines",
        "{\"id\":\"conn_trim\",\"stages\":[{\"type\":\"security-trimming\"},{\"type\":\"solr-query\"}]}").status);
    Reply search = RunningProgram.call("GET", "/query-pipelines/conn_trim/collections/" + C + "/select?q=id:secure1&wt=json&username=ann", null);
    assertEquals(search.body, 200, search.status);
    // One hit means the trimming stage let the document through for this user.
    assertTrue(search.body, search.body.contains("\"numFound\":1"));
  }

  @Test
  public void usageCountsTheDataSourcesOfEachConnector() throws Exception {
    // Read through Number, since a count may parse as an Integer or a Long.
    Number before = (Number) call("GET", "/usage", null).json(Map.class).get("lucid.logstash.datasource.count");
    assertEquals(200, call("POST", "/datasources", logstash("ds_usage", null, "")).status);
    assertEquals(before.longValue() + 1, ((Number) call("GET", "/usage", null).json(Map.class).get("lucid.logstash.datasource.count")).longValue());
    // read by the usage service's connectors source
    String usage = RunningProgram.call("GET", "/usage", null).body;
    assertTrue(usage, usage.contains("\"name\":\"lucid.logstash.datasource.count\""));
    assertEquals(204, call("DELETE", "/datasources/ds_usage", null).status);
  }
}
