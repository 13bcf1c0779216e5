/*
 * Drives the running program over HTTP and then checks what it wrote by querying Solr directly.
 * Enabling the signals or search-log feature creates companion Solr collections. Posted signals
 * and tracking-pixel hits land in the signals collection with derived fields, searches are logged,
 * and reports aggregate those logs and signals. Class setup prepares the shared collection MAIN
 * with both features on; the signal and report tests write into it, while the feature tests use
 * collections of their own. Writes become visible only after a commit, so every Solr read goes
 * through found, which commits and polls until enough documents appear.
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
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signals, the tracking pixel, search logs and reports, through the running program and Solr.
 */
public class SignalsAndReportsTest {

  /** Both features on: the signals and logged searches the reports run over. */
  private static final String MAIN = "sig9_main";

  /**
   * Runs once before any test. start() keeps the program it started, so every later call in the
   * JVM reuses it. The three status checks fail the class early if the collection or either
   * feature cannot be set up.
   */
  @BeforeClass
  public static void createCollection() throws Exception {
    RunningProgram.start();
    assertEquals(200, call("POST", "/collections", "{\"id\":\"" + MAIN + "\"}").status);
    assertEquals(204, call("PUT", "/collections/" + MAIN + "/features/signals", "{\"enabled\":true}").status);
    assertEquals(204, call("PUT", "/collections/" + MAIN + "/features/searchLogs", "{\"enabled\":true}").status);
  }

  /**
   * Sends a JSON request to a path below the program's base URL, starting the program on first
   * use.
   */
  private static Reply call(String method, String path, String json) throws Exception {
    return RunningProgram.call(method, path, json);
  }

  /**
   * Asks Solr itself, not the program, for its collection list and returns the raw JSON text,
   * which the tests search by substring.
   */
  private static String solrCollections() throws Exception {
    return RunningProgram.call("GET", RunningSolr.solrUrl() + "/admin/collections?action=LIST&wt=json", null, null).body;
  }

  /** The documents of a Solr collection matching q after a commit, waiting up to 30 s for at least n. */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> found(String collection, String q, int n) throws Exception {
    // Each pass commits first so that documents written since the last pass become searchable,
    // then selects up to 100 rows. Past the 30 s deadline it returns whatever it has, so the
    // callers' size checks or get(0) expose any shortfall.
    long deadline = System.currentTimeMillis() + 30000;
    while (true) {
      RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + collection + "/update?commit=true", null, null);
      Reply reply = RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + collection + "/select?wt=json&rows=100&q="
          + URLEncoder.encode(q, "UTF-8"), null, null);
      List<Map<String, Object>> docs = (List<Map<String, Object>>) ((Map<?, ?>) reply.json(Map.class).get("response")).get("docs");
      if (docs.size() >= n || System.currentTimeMillis() > deadline) {
        return docs;
      }
      // Waits between passes so the commits and selects do not spin.
      Thread.sleep(300);
    }
  }

  @Test
  public void signalsFeatureCreatesAndPurgesTheSignalsCollections() throws Exception {
    // Uses a collection of its own, so purging its signal collections leaves MAIN untouched.
    String c = "sig9_feature";
    assertEquals(200, call("POST", "/collections", "{\"id\":\"" + c + "\"}").status);
    assertEquals(204, call("PUT", "/collections/" + c + "/features/signals", "{\"enabled\":true}").status);
    String solr = solrCollections();
    // Quoting the names keeps the check exact: the name ending in _signals plus a closing quote
    // does not match inside the _signals_aggr name.
    assertTrue(solr, solr.contains("\"" + c + "_signals\"") && solr.contains("\"" + c + "_signals_aggr\""));
    // The signals companion is also a collection known to the program, with the type SIGNALS.
    assertEquals("SIGNALS", call("GET", "/collections/" + c + "_signals", null).json(Map.class).get("type"));

    // Disabling with purge deletes both companion collections from Solr, which the check below
    // confirms.
    assertEquals(204, call("PUT", "/collections/" + c + "/features/signals", "{\"enabled\":false,\"purge\":true}").status);
    solr = solrCollections();
    assertFalse(solr, solr.contains("\"" + c + "_signals\"") || solr.contains("\"" + c + "_signals_aggr\""));
  }

  @Test
  public void signalsGoThroughTheIngestPipelineIntoTheSignalsCollection() throws Exception {
    // Posts one full signal with a timestamp and a docId, and one minimal signal with only a
    // query.
    assertEquals(204, call("POST", "/signals/" + MAIN + "?commit=true",
        "[{\"id\":\"sig9-s1\",\"type\":\"click\",\"timestamp\":\"2020-03-04T05:06:07Z\","
            + "\"params\":{\"docId\":\"sig9-doc\",\"query\":\"Blue  Shoes\"}},"
            + "{\"id\":\"sig9-s2\",\"type\":\"query\",\"params\":{\"query\":\"red\"}}]").status);
    // The pipeline stores fields under suffixed names: type goes to type_s and params.docId to
    // doc_id_s. The query "Blue  Shoes" comes back lowercased with its double space collapsed, as
    // "blue shoes", and the timestamp is kept as given.
    Map<String, Object> doc = found(MAIN + "_signals", "id:sig9-s1", 1).get(0);
    assertEquals("click", doc.get("type_s"));
    assertEquals("sig9-doc", doc.get("doc_id_s"));
    assertEquals("blue shoes", doc.get("query_s"));
    assertEquals("2020-03-04T05:06:07Z", doc.get("timestamp_tdt"));
    // The signal without a timestamp or docId is stored as well.
    assertEquals(1, found(MAIN + "_signals", "id:sig9-s2", 1).size());
  }

  /**
   * The timeout bounds the ten pixel calls plus the polling inside found.
   */
  @Test(timeout = 60000)
  public void trackingPixelStoresTheEventWithTheBrowserAndAnswersThePixel() throws Exception {
    // every request answers its own pixel
    for (int i = 1; i <= 10; i++) {
      // Uses the full call form with an absolute URL to send its own headers; Accept replaces the
      // application/json default that call sets. Each event id is distinct, so all ten can be
      // counted.
      Reply pixel = RunningProgram.call("GET", RunningProgram.start() + "/signals/" + MAIN + "/i?e=click&eid=sig9-px" + i + "&page=home",
          null, null, "Accept", "image/png",
          "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:109.0) Gecko/20100101 Firefox/115.0");
      assertEquals(200, pixel.status);
      assertEquals("image/png", pixel.header("Content-Type"));
      // call decodes the body as UTF-8, so the binary first byte of a PNG comes back as the
      // replacement character, followed by the letters of the signature.
      assertTrue(pixel.body.startsWith("\uFFFDPNG"));
    }
    // The prefix query matches all ten event ids, and found waits until every one of them is
    // searchable.
    assertEquals(10, found(MAIN + "_signals", "id:sig9-px*", 10).size());

    Map<String, Object> doc = found(MAIN + "_signals", "id:sig9-px1", 1).get(0);
    assertEquals("click", doc.get("type_s"));
    // Query parameters other than e and eid are stored under params. with an _s suffix. The
    // User-Agent header is parsed into browser name, OS name and device category fields.
    assertEquals("home", doc.get("params.page_s"));
    assertEquals("Firefox", doc.get("params.useragent_name_s"));
    assertEquals("Windows", doc.get("params.useragent_os_name_s"));
    assertEquals("Personal computer", doc.get("params.useragent_category_s"));
  }

  @Test
  public void searchLogsFeatureLogsPostedAndPipelineSearches() throws Exception {
    // Uses its own collection, so the purge at the end leaves MAIN's logs in place.
    String c = "sig9_logs";
    assertEquals(200, call("POST", "/collections", "{\"id\":\"" + c + "\"}").status);
    assertEquals(204, call("PUT", "/collections/" + c + "/features/searchLogs", "{\"enabled\":true}").status);
    assertTrue(solrCollections().contains("\"" + c + "_logs\""));

    // Posts a log directly: numFound is stored in numdocs_l and the rows list in req_rows_ss.
    // Jackson reads the small number 42 as an Integer, so it equals the int 42.
    assertEquals(204, call("POST", "/searchLogs/" + c + "/searchlog",
        "{\"queryParams\":{\"q\":[\"posted\"],\"rows\":[\"10\"]},\"QTime\":3,\"numFound\":42}").status);
    Map<String, Object> logged = found(c + "_logs", "q_s:posted", 1).get(0);
    assertEquals(42, logged.get("numdocs_l"));
    assertEquals(Arrays.asList("10"), logged.get("req_rows_ss"));

    // A search through the default query pipeline is logged too, together with its HTTP method.
    // The reply body is the assertion message if the status is not 200.
    Reply search = RunningProgram.call("GET", RunningProgram.start() + "/query-pipelines/default/collections/" + c
        + "/select?q=piped&wt=json", null, null);
    assertEquals(search.body, 200, search.status);
    List<Map<String, Object>> piped = found(c + "_logs", "q_s:piped", 1);
    assertEquals(1, piped.size());
    assertEquals("GET", piped.get(0).get("httpmethod_s"));

    assertEquals(204, call("PUT", "/collections/" + c + "/features/searchLogs", "{\"enabled\":false,\"purge\":true}").status);
    assertFalse(solrCollections().contains("\"" + c + "_logs\""));
  }

  /**
   * Runs a named report over MAIN with params as the JSON body. It answers the bucket list; each
   * bucket, as used below, has a value, a count and a token.
   */
  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> report(String name, String params) throws Exception {
    Reply reply = call("POST", "/reports/" + MAIN + "/" + name, params);
    assertEquals(reply.body, 200, reply.status);
    return reply.json(List.class);
  }

  /**
   * Failing here instead of returning null puts the whole bucket list into the failure message.
   */
  private static Map<String, Object> bucket(List<Map<String, Object>> buckets, String value) {
    for (Map<String, Object> bucket : buckets) {
      if (value.equals(bucket.get("value"))) {
        return bucket;
      }
    }
    throw new AssertionError(value + " not in " + buckets);
  }

  /** The number of documents a bucket's token fetches. */
  private static long documents(String report, Map<String, Object> bucket) throws Exception {
    // Encodes the token because it can hold a '/' (clicked URL ids do), which would otherwise
    // split the path.
    Reply reply = call("GET", "/reports/" + MAIN + "/" + report + "/" + URLEncoder.encode((String) bucket.get("token"), "UTF-8"), null);
    assertEquals(reply.body, 200, reply.status);
    return ((Number) reply.json(Map.class).get("numFound")).longValue();
  }

  @Test
  public void reportsRunOverLoggedSearchesAndSignalsAndTheirBucketsFetchTheirDocuments() throws Exception {
    // Logs three searches into MAIN: ipod twice (QTime 5 and 6, numFound 7 and 9) and nano once
    // (QTime 10, numFound 0). Each string is spliced into a queryParams body. The counts below
    // rely on these queries and click ids appearing nowhere else in MAIN.
    for (String search : new String[]{"\"ipod\"]},\"QTime\":5,\"numFound\":7", "\"ipod\"]},\"QTime\":6,\"numFound\":9",
        "\"nano\"]},\"QTime\":10,\"numFound\":0"}) {
      assertEquals(204, call("POST", "/searchLogs/" + MAIN + "/searchlog", "{\"queryParams\":{\"q\":[" + search + "}").status);
    }
    // the clicked documents are URLs, whose tokens hold a '/'
    assertEquals(204, call("POST", "/signals/" + MAIN + "?commit=true",
        "[{\"type\":\"click\",\"params\":{\"docId\":\"sig9/p?1\"}},{\"type\":\"click\",\"params\":{\"docId\":\"sig9/p?1\"}},"
            + "{\"type\":\"click\",\"params\":{\"docId\":\"sig9/p?2\"}}]").status);
    // Waits until all three logs are searchable before any report runs; the clicks were already
    // committed by their post.
    assertEquals(3, found(MAIN + "_logs", "q_s:ipod OR q_s:nano", 3).size());

    List<?> names = call("GET", "/reports/" + MAIN, null).json(List.class);
    // Exactly six reports are listed, all of them named in the check below.
    assertEquals(6, names.size());
    assertTrue(names.toString(), names.containsAll(Arrays.asList("dateHisto", "histo", "lessThanN", "topClicked", "topN", "topQueries")));

    List<Map<String, Object>> top = report("topQueries", "{}");
    assertEquals(2, bucket(top, "ipod").get("count"));
    assertEquals(1, bucket(top, "nano").get("count"));
    assertEquals(2, documents("topQueries", bucket(top, "ipod")));

    // lessThanN answers only nano here, the query logged once.
    List<Map<String, Object>> lessThanN = report("lessThanN", "{}");
    assertEquals(1, lessThanN.size());
    assertEquals(1, bucket(lessThanN, "nano").get("count"));

    assertEquals(2, report("topN", "{\"field\":\"numdocs_l\",\"num\":2}").size());

    // a bucket holds its start, not its end: qtime 10 is in the second bucket only
    List<Map<String, Object>> histo = report("histo", "{\"field\":\"qtime_l\",\"rangeStart\":\"0\",\"rangeEnd\":\"20\",\"interval\":\"10\"}");
    // With start 0, end 20 and interval 10, QTime 5 and 6 fall in the 0 bucket and QTime 10 in the
    // 10 bucket, giving counts of 2 and 1.
    assertEquals(2, bucket(histo, "0").get("count"));
    assertEquals(1, bucket(histo, "10").get("count"));
    assertEquals(2, documents("histo", bucket(histo, "0")));

    // Day buckets run from the start of yesterday to the start of tomorrow, giving two. All three
    // logs were written today, so the counts sum to 3, and each bucket's token fetches exactly its
    // count.
    List<Map<String, Object>> days = report("dateHisto", "{\"dateRangeStart\":\"NOW/DAY-1DAY\",\"dateRangeEnd\":\"NOW/DAY+1DAY\",\"timeInterval\":\"+1DAY\"}");
    assertEquals(2, days.size());
    long total = 0;
    for (Map<String, Object> day : days) {
      long count = ((Number) day.get("count")).longValue();
      total += count;
      assertEquals(count, documents("dateHisto", day));
    }
    assertEquals(3, total);

    // Counts click signals per docId from one day ago to one day ahead: p?1 was clicked twice and
    // p?2 once.
    List<Map<String, Object>> clicked = report("topClicked", "{\"dateRangeStart\":\"NOW-1DAY\",\"dateRangeEnd\":\"NOW+1DAY\"}");
    assertEquals(2, bucket(clicked, "sig9/p?1").get("count"));
    assertEquals(1, bucket(clicked, "sig9/p?2").get("count"));
    assertEquals(2, documents("topClicked", bucket(clicked, "sig9/p?1")));

    // An unknown report name answers 404.
    assertEquals(404, call("POST", "/reports/" + MAIN + "/nothing", "{}").status);
  }
}
