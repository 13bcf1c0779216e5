/*
 * Drives the running program over HTTP to check index pipelines from end to end, with Solr behind
 * it. The class setup starts the program, creates one collection and stores two pipelines: one
 * that maps fields and one that drops documents. The tests then post documents through those
 * pipelines and read the results back from Solr. Program resources are reached by path through the
 * three-argument RunningProgram.call. The local call helper instead prefixes the base address that
 * RunningProgram.start() returns and sends a content type. Every test shares the collection, so
 * each one uses its own document ids and queries Solr by id or by term.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Index pipelines, stages and profiles, through the running program into Solr.
 */
public class IndexPipelinesTest {

  /**
   * Content type of the program's own document form: a JSON list of objects, each with an id and a
   * fields list of name/value pairs.
   */
  private static final String DOCS = "application/vnd.ixsadex-document";
  private static final String COLLECTION = "coll_index";
  /**
   * Pipeline with a field-mapping stage followed by solr-index. Its rules move a to a_s, copy b to
   * b_copy_s, delete gone, keep b, set flag_s to the value on and add the value added to tags_ss.
   * The unmapped rule's regex captures the whole name, so any other field, such as other, is moved
   * to other_txt.
   */
  private static final String MAPPING = "{\"id\":\"mapping\",\"stages\":[{\"type\":\"field-mapping\",\"mappings\":["
      + "{\"source\":\"a\",\"target\":\"a_s\",\"operation\":\"move\"},"
      + "{\"source\":\"b\",\"target\":\"b_copy_s\",\"operation\":\"copy\"},"
      + "{\"source\":\"gone\",\"operation\":\"delete\"},"
      + "{\"source\":\"b\",\"operation\":\"keep\"},"
      + "{\"source\":\"flag_s\",\"target\":\"on\",\"operation\":\"set\"},"
      + "{\"source\":\"tags_ss\",\"target\":\"added\",\"operation\":\"add\"}],"
      + "\"unmapped\":{\"source\":\"/(.*)/\",\"target\":\"$1_txt\",\"operation\":\"move\"}},"
      + "{\"type\":\"solr-index\"}]}";
  /**
   * Exclusion filter with skipDocument set, so a document whose title is "drop me" is left out
   * before it reaches solr-index.
   */
  private static final String DROPPING = "{\"id\":\"dropping\",\"stages\":[{\"type\":\"exclusion-filter\","
      + "\"filters\":[{\"sourceField\":\"title\",\"excludeValues\":[\"drop me\"],\"skipDocument\":true}]},{\"type\":\"solr-index\"}]}";

  /**
   * Runs once before all tests. Only the collection creation is asserted; the two pipeline posts
   * are not checked here, though later tests rely on both pipelines existing.
   */
  @BeforeClass
  public static void createCollection() throws Exception {
    RunningProgram.start();
    assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + COLLECTION + "\"}").status);
    RunningProgram.call("POST", "/index-pipelines", MAPPING);
    RunningProgram.call("POST", "/index-pipelines", DROPPING);
  }

  /**
   * Sends a full URL built from the program's base address, so a request can carry its own
   * Content-Type, which picks how the body is parsed.
   */
  private static Reply call(String method, String path, String body, String contentType) throws Exception {
    return RunningProgram.call(method, RunningProgram.start() + path, body, contentType);
  }

  /**
   * Commits the collection first so that documents the program just indexed are searchable. The
   * query goes into the URL unencoded, so callers pass only URL-safe queries such as id:fm1.
   */
  private static String solr(String query) throws Exception {
    RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + COLLECTION + "/update?commit=true", null, null);
    return RunningProgram.call("GET", RunningSolr.solrUrl() + "/" + COLLECTION + "/select?wt=json&q=" + query, null, null).body;
  }

  @Test
  public void pipelinesAreSeededCreatedUpdatedRefreshedAndDeleted() throws Exception {
    String all = RunningProgram.call("GET", "/index-pipelines", null).body;
    // These five ids are expected in the listing before this test has created anything.
    for (String seeded : new String[]{"default", "_aggregation_default", "_aggregation_rollup", "_signals_ingest", "_system_metrics"}) {
      assertTrue(seeded, all.contains("\"id\":\"" + seeded + "\""));
    }
    assertEquals(200, RunningProgram.call("POST", "/index-pipelines", "{\"id\":\"crud\",\"stages\":[{\"type\":\"solr-index\"}]}").status);
    // PUT replaces the whole stage list, which the following GET confirms by finding the new
    // field-mapping stage.
    assertEquals(200, RunningProgram.call("PUT", "/index-pipelines/crud",
        "{\"id\":\"crud\",\"stages\":[{\"type\":\"field-mapping\",\"mappings\":[]},{\"type\":\"solr-index\"}]}").status);
    assertTrue(RunningProgram.call("GET", "/index-pipelines/crud", null).body.contains("field-mapping"));
    // Refresh and delete both answer 204 with no body; after delete, the same GET answers 404.
    assertEquals(204, RunningProgram.call("PUT", "/index-pipelines/crud/refresh", null).status);
    assertEquals(204, RunningProgram.call("DELETE", "/index-pipelines/crud", null).status);
    assertEquals(404, RunningProgram.call("GET", "/index-pipelines/crud", null).status);
  }

  @Test
  public void documentsOfEachFormatAreIndexedIntoSolr() throws Exception {
    // One endpoint takes four document formats; only the Content-Type differs from request to
    // request.
    String index = "/index-pipelines/default/collections/" + COLLECTION + "/index";
    assertEquals(200, call("POST", index, "[{\"id\":\"pd1\",\"fields\":[{\"name\":\"title\",\"value\":\"pipeline doc\"}]}]", DOCS).status);
    assertEquals(200, call("POST", index, "{\"id\":\"json1\",\"title\":\"json doc\"}", "application/json").status);
    // The CSV header row gives the field names, so the two data rows become documents csv1 and
    // csv2.
    assertEquals(200, call("POST", index, "id,title\ncsv1,csv doc\ncsv2,csv doc two\n", "text/csv").status);
    assertEquals(200, call("POST", index, "<add><doc><field name=\"id\">solr1</field><field name=\"title\">solr doc</field></doc></add>", "application/vnd.solr-document").status);

    // With simulate the document goes through the pipeline and is echoed back, but it is not
    // written; the check for id:sim1 below expects numFound 0.
    Reply simulated = call("POST", index + "?simulate=true&echo=true", "[{\"id\":\"sim1\",\"fields\":[{\"name\":\"title\",\"value\":\"simulated\"}]}]", DOCS);
    assertTrue(simulated.body, simulated.body.contains("\"id\":\"sim1\""));

    // Each of the five titles contains the word doc. One title_txt query can find them all only if
    // the default pipeline makes the title searchable as title_txt, whatever the input format.
    String found = solr("title_txt:doc");
    for (String id : new String[]{"pd1", "json1", "csv1", "csv2", "solr1"}) {
      assertTrue(id + " in " + found, found.contains("\"id\":\"" + id + "\""));
    }
    assertTrue(solr("id:sim1").contains("\"numFound\":0"));

    // a document that a stage drops is no error
    Reply dropped = call("POST", "/index-pipelines/dropping/collections/" + COLLECTION + "/index?echo=false",
        "{\"id\":\"drop1\",\"title\":\"drop me\"}", "application/json");
    // Any status below 300 passes, so the test accepts either 200 or 204 for a request whose only
    // document was skipped.
    assertTrue(dropped.status + " " + dropped.body, dropped.status < 300);
  }

  @Test
  public void fieldMappingRulesApplyInOrderBeforeSolrIndexing() throws Exception {
    // Trace of the rules on fm1: a "moved" becomes a_s, b "kept" is copied to b_copy_s, gone is
    // deleted, flag_s gains "on", tags_ss gains "added", and other, which no rule names, falls to
    // the unmapped rule as other_txt.
    Reply echo = call("POST", "/index-pipelines/mapping/collections/" + COLLECTION + "/index?echo=true",
        "[{\"id\":\"fm1\",\"fields\":[{\"name\":\"a\",\"value\":\"moved\"},{\"name\":\"b\",\"value\":\"kept\"},"
            + "{\"name\":\"gone\",\"value\":\"x\"},{\"name\":\"other\",\"value\":\"rest\"}]}]", DOCS);
    assertEquals(200, echo.status);
    String doc = solr("id:fm1");
    assertTrue(doc, doc.contains("\"a_s\":\"moved\""));
    assertTrue(doc, doc.contains("\"b_copy_s\":\"kept\""));
    assertTrue(doc, doc.contains("\"flag_s\":\"on\""));
    assertTrue(doc, doc.contains("\"tags_ss\":[\"added\"]"));
    // other_txt comes back as a JSON array while a_s is a plain string, so the checks match each
    // field's exact form in Solr's answer.
    assertTrue(doc, doc.contains("\"other_txt\":[\"rest\"]"));
    // Neither the field name gone nor any trace of it may appear; the check on "a": confirms that
    // move removed the source field.
    assertFalse(doc, doc.contains("gone"));
    assertFalse(doc, doc.contains("\"a\":"));
  }

  @Test
  public void debugShowsEachStagesOutputAndErrors() throws Exception {
    Map<?, ?> debug = call("POST", "/index-pipelines/mapping/collections/" + COLLECTION + "/debug",
        "[{\"id\":\"dbg1\",\"fields\":[{\"name\":\"a\",\"value\":\"v\"}]}]", DOCS).json(Map.class);
    // The debug answer holds one output entry per stage, two for the mapping pipeline. Entry 0 is
    // taken after field-mapping, so its map form already shows the field renamed to a_s.
    List<?> output = (List<?>) debug.get("output");
    assertEquals(2, output.size());
    assertTrue(output.get(0).toString(), output.get(0).toString().contains("name=a_s"));
    // An unknown pipeline and an unknown collection each answer 404.
    assertEquals(404, call("POST", "/index-pipelines/nothing/collections/" + COLLECTION + "/index", "[{\"id\":\"x\"}]", DOCS).status);
    assertEquals(404, call("POST", "/index-pipelines/mapping/collections/nothing/index", "[{\"id\":\"x\"}]", DOCS).status);
  }

  @Test
  public void stageInstancesAreValidatedStoredTestedAndCounted() throws Exception {
    assertTrue(RunningProgram.call("GET", "/index-stages/schema", null).body.contains("\"field-mapping\""));
    // The schema for one stage type is itself a JSON Schema object.
    assertTrue(RunningProgram.call("GET", "/index-stages/schema/solr-index", null).body.contains("\"type\":\"object\""));

    String stage = "{\"id\":\"stage1\",\"type\":\"field-mapping\",\"mappings\":[{\"source\":\"a\",\"target\":\"a_s\",\"operation\":\"move\"}]}";
    assertEquals(200, RunningProgram.call("POST", "/index-stages/instances", stage).status);
    assertTrue(RunningProgram.call("GET", "/index-stages/instances", null).body.contains("\"id\":\"stage1\""));
    // The PUT changes the target to a2_s. The test endpoint then runs the stored stage on t1 for
    // COLLECTION, and finding a2_s in its answer shows the update took effect.
    assertEquals(200, RunningProgram.call("PUT", "/index-stages/instances/stage1", stage.replace("a_s", "a2_s")).status);
    Reply tested = call("POST", "/index-stages/instances/stage1/" + COLLECTION + "/test", "[{\"id\":\"t1\",\"fields\":[{\"name\":\"a\",\"value\":\"v\"}]}]", DOCS);
    assertTrue(tested.body, tested.body.contains("\"name\":\"a2_s\""));
    // The metrics of a stage type are named under stages.index. plus the type.
    assertTrue(RunningProgram.call("GET", "/index-stages/field-mapping/metrics", null).body.contains("stages.index.field-mapping"));

    // configs are checked against their schema
    Reply invalid = RunningProgram.call("POST", "/index-stages/instances",
        "{\"type\":\"field-mapping\",\"mappings\":[{\"target\":\"a_s\",\"operation\":\"move\"}]}");
    // The config has no source in its first mapping. Schema validation answers 400 and names the
    // failing path mappings[0].source.
    assertEquals(400, invalid.status);
    assertTrue(invalid.body.contains("mappings[0].source"));
    assertEquals(204, RunningProgram.call("DELETE", "/index-stages/instances/stage1", null).status);
    assertEquals(404, RunningProgram.call("GET", "/index-stages/instances/stage1", null).status);
  }

  @Test
  public void profilesAliasAPipelineForACollection() throws Exception {
    String profiles = "/collections/" + COLLECTION + "/index-profiles";
    // The body is the bare pipeline id, so profile main stands for the mapping pipeline on this
    // collection, as the GET of all profiles then shows.
    assertEquals(204, call("PUT", profiles + "/main", "mapping", "application/json").status);
    assertEquals("mapping", RunningProgram.call("GET", profiles, null).json(Map.class).get("main"));
    // Indexing through the profile runs the mapping pipeline, so field a arrives in Solr as a_s.
    assertEquals(200, call("POST", profiles + "/main/index", "[{\"id\":\"prof1\",\"fields\":[{\"name\":\"a\",\"value\":\"via alias\"}]}]", DOCS).status);
    assertTrue(solr("id:prof1").contains("\"a_s\":\"via alias\""));
    assertTrue(call("POST", profiles + "/main/debug", "[{\"id\":\"prof2\",\"fields\":[{\"name\":\"a\",\"value\":\"x\"}]}]", DOCS).body.contains("a_s"));
    assertEquals(204, RunningProgram.call("DELETE", profiles + "/main", null).status);
    assertEquals(404, RunningProgram.call("GET", profiles + "/main", null).status);
  }

  @Test
  public void defaultTemplate() throws Exception {
    // The default index template includes a field-mapping stage.
    assertTrue(RunningProgram.call("GET", "/pipeline-templates/index/default", null).body.contains("\"type\":\"field-mapping\""));
  }
}
