/*
 * Drives the collection endpoints of the running program and cross-checks some effects by querying
 * Solr directly. createShared creates SHARED once, and the features, stats, configset and stopword
 * tests all work on that collection, so they share its state; the CRUD and schema tests create
 * their own collections. The two call overloads build the request differently: the three-argument
 * one passes a relative path and JSON body to RunningProgram.call, while the other prefixes the
 * base URL from RunningProgram.start and forwards body, content type and header pairs. solr reads
 * a Solr response body without going through the program.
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
 * Collections, their features, schema and configset files, through the running program and Solr.
 */
public class CollectionsTest {

  /**
   * Collection created once before all tests and used by several of them, so their writes land in
   * the same place.
   */
  private static final String SHARED = "coll_shared";

  @BeforeClass
  public static void createShared() throws Exception {
    RunningProgram.start();
    // Creating an existing id answers 409 (see the CRUD test), so this setup works only when the
    // collection is absent.
    assertEquals(200, call("POST", "/collections", "{\"id\":\"" + SHARED + "\"}").status);
  }

  private static Reply call(String method, String path, String json) throws Exception {
    return RunningProgram.call(method, path, json);
  }

  /**
   * headers alternate name and value, e.g. "If-Match", "\"0\"".
   */
  private static Reply call(String method, String path, String body, String contentType, String... headers) throws Exception {
    return RunningProgram.call(method, RunningProgram.start() + path, body, contentType, headers);
  }

  /**
   * Calls Solr itself, so a check here does not depend on how the program reports the same state.
   */
  private static String solr(String path) throws Exception {
    return RunningProgram.call("GET", RunningSolr.solrUrl() + path, null, null).body;
  }

  @Test
  public void collectionsAreCreatedListedUpdatedAndDeleted() throws Exception {
    assertEquals(200, call("POST", "/collections", "{\"id\":\"coll_crud\"}").status);
    assertTrue(solr("/admin/collections?action=LIST&wt=json").contains("coll_crud"));
    // Creating a duplicate id is a conflict.
    assertEquals(409, call("POST", "/collections", "{\"id\":\"coll_crud\"}").status);
    assertTrue(call("GET", "/collections", null).body.contains("\"id\":\"coll_crud\""));

    Reply got = call("GET", "/collections/coll_crud", null);
    // A new collection starts at version 0, shown as the weak ETag W/"0".
    assertEquals("W/\"0\"", got.header("ETag"));
    // a stale version is refused, the current one is taken
    assertEquals(409, call("PUT", "/collections/coll_crud", "{\"id\":\"coll_crud\",\"commitWithin\":500}", "application/json", "If-Match", "\"7\"").status);
    assertEquals(200, call("PUT", "/collections/coll_crud", "{\"id\":\"coll_crud\",\"commitWithin\":500}", "application/json", "If-Match", "\"0\"").status);
    // The literal 500 is boxed to Integer, so the parsed value must be an Integer for assertEquals
    // to pass.
    assertEquals(500, call("GET", "/collections/coll_crud", null).json(Map.class).get("commitWithin"));
    // The PUT above moved the version past 0, so this conditional delete is now stale.
    assertEquals(409, call("DELETE", "/collections/coll_crud?solr=true", null, null, "If-Match", "\"0\"").status);

    // With solr=true the delete also removes the Solr collection, which the listing below
    // confirms.
    assertEquals(204, call("DELETE", "/collections/coll_crud?solr=true", null).status);
    assertEquals(404, call("GET", "/collections/coll_crud", null).status);
    assertFalse(solr("/admin/collections?action=LIST&wt=json").contains("coll_crud"));
    assertEquals(404, call("DELETE", "/collections/coll_crud", null).status);
  }

  @Test
  public void featuresAreSetAndResetWithoutCallback() throws Exception {
    List<?> features = call("GET", "/collections/" + SHARED + "/features", null).json(List.class);
    assertTrue(features.toString(), features.toString().contains("name=searchLogs"));
    // callback=false stores the setting without the feature's callback; the extra property x does
    // not cause a refusal.
    assertEquals(204, call("PUT", "/collections/" + SHARED + "/features/searchLogs?callback=false", "{\"enabled\":true,\"x\":1}").status);
    Map<?, ?> feature = call("GET", "/collections/" + SHARED + "/features/searchLogs", null).json(Map.class);
    assertEquals(true, feature.get("enabled"));
    // DELETE resets the feature rather than removing it: it can still be read afterwards, with
    // enabled false.
    assertEquals(204, call("DELETE", "/collections/" + SHARED + "/features/searchLogs?callback=false", null).status);
    assertEquals(false, call("GET", "/collections/" + SHARED + "/features/searchLogs", null).json(Map.class).get("enabled"));
    assertEquals(404, call("GET", "/collections/" + SHARED + "/features/nothing", null).status);
  }

  @Test
  public void statsAndStatusComeFromSolr() throws Exception {
    Map<?, ?> stats = call("GET", "/collections/" + SHARED + "/stats", null).json(Map.class);
    assertEquals(SHARED, stats.get("collectionId"));
    // 0 compares as Integer; the test expects no documents in SHARED.
    assertEquals(0, stats.get("documentCount"));
    // Solr counts the requests of its handlers (its metrics are on)
    solr("/" + SHARED + "/select?q=*:*");
    solr("/" + SHARED + "/select?q=*:*");
    stats = call("GET", "/collections/" + SHARED + "/stats", null).json(Map.class);
    assertTrue(stats.toString(), ((Number) stats.get("requestCount")).longValue() >= 2 && stats.get("qps") instanceof Number);
    Map<?, ?> status = call("GET", "/collections/" + SHARED + "/status", null).json(Map.class);
    // The shard states appear in the map's toString form, so an active shard shows as
    // state=active.
    assertTrue(status.toString(), status.get("shards").toString().contains("state=active"));
  }

  @Test
  public void defaultFeatureSpecs() throws Exception {
    String all = call("GET", "/features", null).body;
    assertTrue(all, all.contains("\"dynamicSchema\"") && all.contains("\"signals\"") && all.contains("\"searchLogs\""));
    // The dynamicSchema spec points its callback at a service URI, the one that switches the
    // configset in the schema test.
    assertEquals("service://dynamicSchema/_changed",
        ((Map<?, ?>) call("GET", "/features/dynamicSchema", null).json(Map.class).get("callback")).get("uri"));
    assertEquals(404, call("GET", "/features/nothing", null).status);
  }

  @Test
  public void dynamicSchemaSwitchesTheConfigsetAndSchemaFieldsChange() throws Exception {
    String c = "/collections/coll_schema";
    assertEquals(200, call("POST", "/collections", "{\"id\":\"coll_schema\"}").status);
    // The classic schema's fields and dynamic fields can be read; the .schema endpoints describe
    // them as JSON objects.
    assertTrue(call("GET", c + "/schema/fields", null).body.contains("\"name\":\"id\""));
    assertTrue(call("GET", c + "/schema/dynamicfields", null).body.contains("\"name\":\"*_txt\""));
    assertTrue(call("GET", c + "/schema/fields.schema", null).body.contains("\"type\":\"object\""));
    assertTrue(call("GET", c + "/schema/dynamicfields.schema", null).body.contains("\"type\":\"object\""));
    // the classic schema can't be changed
    assertTrue(call("POST", c + "/schema/fields", "{\"name\":\"f1_x\",\"type\":\"string\"}").status >= 400);

    // the feature's callback (dynamicSchema/_changed) switches the configset to the managed schema
    assertEquals(204, call("PUT", c + "/features/dynamicSchema", "{\"enabled\":true}").status);
    // After enabling, the configset lists a managed-schema file, so field writes below go to a
    // schema Solr can change.
    assertTrue(call("GET", c + "/solr-config", null).body.contains("\"name\":\"managed-schema\""));
    assertEquals(204, call("POST", c + "/schema/fields", "{\"name\":\"f1_x\",\"type\":\"string\",\"stored\":true}").status);
    // Solr itself must show the field with the stored value that was sent.
    assertTrue(solr("/coll_schema/schema/fields/f1_x").contains("\"stored\":true"));
    assertEquals(204, call("PUT", c + "/schema/fields/f1_x", "{\"name\":\"f1_x\",\"type\":\"string\",\"stored\":false}").status);
    assertTrue(solr("/coll_schema/schema/fields/f1_x").contains("\"stored\":false"));
    assertEquals(204, call("POST", c + "/schema/dynamicfields", "{\"name\":\"*_y\",\"type\":\"string\"}").status);
    // the path names the field; the body need not
    assertEquals(204, call("PUT", c + "/schema/dynamicfields/*_y", "{\"type\":\"string\",\"stored\":true}").status);
    // index fields with their docs count (an int) are taken
    assertEquals(204, call("PUT", c + "/schema/dynamicfields/*_y",
        "{\"name\":\"*_y\",\"type\":\"string\",\"indexFields\":[{\"name\":\"a_y\",\"docs\":1}]}").status);
    assertEquals(204, call("DELETE", c + "/schema/dynamicfields/*_y", null).status);
    assertEquals(204, call("DELETE", c + "/schema/fields/f1_x", null).status);
    // After the delete, Solr's reply for the field contains 404.
    assertTrue(solr("/coll_schema/schema/fields/f1_x").contains("404"));
    // an invalid field is refused
    assertEquals(400, call("POST", c + "/schema/fields", "{\"name\":\"bad\",\"type\":\"nosuchtype\"}").status);

    // Disabling switches coll_schema back, so the managed-schema file disappears from the listing.
    assertEquals(204, call("PUT", c + "/features/dynamicSchema", "{\"enabled\":false}").status);
    assertFalse(call("GET", c + "/solr-config", null).body.contains("\"name\":\"managed-schema\""));
  }

  @Test
  public void configsetFilesAreListedReadAndWritten() throws Exception {
    String c = "/collections/" + SHARED + "/solr-config";
    assertTrue(call("GET", c, null).body.contains("\"name\":\"solrconfig.xml\""));
    // The Accept header picks the form: text/plain returns the XML, no Accept returns JSON with
    // the file's name, and octet-stream returns the raw bytes.
    assertTrue(call("GET", c + "/schema.xml", null, null, "Accept", "text/plain").body.contains("<schema"));
    assertTrue(call("GET", c + "/schema.xml", null).json(Map.class).get("name").equals("schema.xml"));
    assertTrue(call("GET", c + "/schema.xml", null, null, "Accept", "application/octet-stream").body.contains("uniqueKey"));

    // POST creates the file and PUT overwrites it; reading it back as text gives exactly the last
    // content.
    assertEquals(204, call("POST", c + "/notes.txt", "first", "text/plain").status);
    assertEquals(204, call("PUT", c + "/notes.txt", "second", "text/plain").status);
    assertEquals("second", call("GET", c + "/notes.txt", null, null, "Accept", "text/plain").body);
    assertEquals(404, call("GET", c + "/nothing.txt", null, null, "Accept", "text/plain").status);
    assertEquals(404, call("GET", "/collections/nothing/solr-config", null).status);
  }

  @Test
  public void stopwordsAndSynonymsAreWrittenAndRead() throws Exception {
    assertEquals(204, call("PUT", "/stopwords/" + SHARED, "[\"a\",\"the\"]").status);
    // The list's toString of two strings is "[a, the]".
    assertEquals("[a, the]", call("GET", "/stopwords/" + SHARED, null).json(List.class).toString());
    // A synonym rule is an object with match and replace lists.
    assertEquals(204, call("PUT", "/synonyms/" + SHARED, "[{\"match\":[\"fast\"],\"replace\":[\"quick\"]}]").status);
    assertTrue(call("GET", "/synonyms/" + SHARED, null).body.contains("\"match\":[\"fast\"]"));

    String boundary = "XyZ";
    // A one-part form whose file holds "of\nand\n", in the same layout BlobResourceTest's
    // multipart helper builds.
    String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"stopwords.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nof\nand\n\r\n--" + boundary + "--\r\n";
    // Uploading the file replaces the earlier list with one stopword per line; the trailing
    // newline adds no empty entry.
    assertEquals(204, call("PUT", "/stopwords/" + SHARED, form, "multipart/form-data; boundary=" + boundary).status);
    assertEquals("[of, and]", call("GET", "/stopwords/" + SHARED, null).json(List.class).toString());
  }
}
