/*
 * Exercises query pipelines on the running program against three small collections set up once for
 * the class. qp_items holds d1 red shoes acme, d2 blue shoes zeta and d3 red hat zeta, indexed
 * through the default index pipeline. A stored-parameters collection holds one saved parameter
 * set, and qp_signals holds weights per document. Each test stores pipelines with pipeline() and
 * searches qp_items through them with search(). It reads the answer with json(), ids() or
 * echoed(), which all assert status 200 first. Pipelines, stages and aggregations persist on the
 * shared program, and each test stores them under its own ids.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.apollo.service.RunningProgram.Reply;
import com.ixsadex.apollo.solr.RunningSolr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query pipelines, stages, profiles and templates, and each query stage in a pipeline search,
 * through the running program on documents it indexed into Solr.
 */
public class QueryPipelinesTest {

  /**
   * Also the stem of the stored-parameters collection's name.
   */
  private static final String C = "qp_items";
  /**
   * POST searches send their query string as a form body with this type.
   */
  private static final String FORM = "application/x-www-form-urlencoded";

  @BeforeClass
  public static void indexDocuments() throws Exception {
    RunningProgram.start();
    // The stored-parameters collection is named after qp_items, so it is found for searches on
    // that collection.
    for (String collection : new String[]{C, C + "_stored_parameters", "qp_signals"}) {
      assertEquals(200, RunningProgram.call("POST", "/collections", "{\"id\":\"" + collection + "\"}").status);
    }
    // Posted through the default index pipeline as plain JSON documents, so the title becomes
    // searchable as title_txt and _s fields keep their exact values.
    assertEquals(200, RunningProgram.call("POST", "/index-pipelines/default/collections/" + C + "/index",
        "[{\"id\":\"d1\",\"title\":\"red shoes\",\"color_s\":\"red\",\"brand_s\":\"acme\"},"
            + "{\"id\":\"d2\",\"title\":\"blue shoes\",\"color_s\":\"blue\",\"brand_s\":\"zeta\"},"
            + "{\"id\":\"d3\",\"title\":\"red hat\",\"color_s\":\"red\",\"brand_s\":\"zeta\"}]").status);
    // saved1 holds two key=value entries and one without an equals sign; the stored-parameters
    // test shows only the two pairs become parameters.
    solrUpdate(C + "_stored_parameters", "[{\"id\":\"saved1\",\"parameters_ss\":[\"fq=color_s:red\",\"fq=brand_s:zeta\",\"no pair\"]}]");
    // Per document the weights sum to d2 = 3 + 2 = 5 and d3 = 1; d1 has none. The boost tests rank
    // by these sums.
    solrUpdate("qp_signals", "[{\"id\":\"s1\",\"doc_id_s\":\"d2\",\"weight_d\":3},{\"id\":\"s2\",\"doc_id_s\":\"d2\",\"weight_d\":2},"
        + "{\"id\":\"s3\",\"doc_id_s\":\"d3\",\"weight_d\":1}]");
    // A null body only commits, which makes the documents indexed through the program searchable.
    solrUpdate(C, null);
  }

  private static void solrUpdate(String collection, String docs) throws Exception {
    // With no documents a GET commits only; otherwise the documents are posted with commit=true.
    assertEquals(200, RunningProgram.call(docs == null ? "GET" : "POST", RunningSolr.solrUrl() + "/" + collection + "/update?commit=true",
        docs, "application/json").status);
  }

  /**
   * The trailing strings are extra request headers as name/value pairs, as the security-trimming
   * test passes them.
   */
  private static Reply call(String method, String path, String body, String contentType, String... headers) throws Exception {
    return RunningProgram.call(method, RunningProgram.start() + path, body, contentType, headers);
  }

  /** Stores a pipeline of these stages under id. */
  private static void pipeline(String id, String stages) throws Exception {
    Reply created = RunningProgram.call("POST", "/query-pipelines", "{\"id\":\"" + id + "\",\"stages\":" + stages + "}");
    // Uses the reply body as the failure message, so a refused config shows the program's reason.
    assertEquals(created.body, 200, created.status);
  }

  /** A GET search of the collection through the pipeline. */
  private static Reply search(String id, String query, String... headers) throws Exception {
    // The query is appended as given, so callers encode it themselves: + for a space, %25 for %,
    // %2B for +.
    return call("GET", "/query-pipelines/" + id + "/collections/" + C + "/select?" + query, null, null, headers);
  }

  private static Map<?, ?> json(Reply reply) throws Exception {
    // The status is asserted before parsing, so an error answer fails with its body shown.
    assertEquals(reply.body, 200, reply.status);
    return reply.json(Map.class);
  }

  /** The ids of the documents answered, in order. */
  private static List<Object> ids(Reply reply) throws Exception {
    List<Object> ids = new ArrayList<>();
    // The docs keep the order Solr answered: its ranking, or the sort the request or a stage set.
    for (Object doc : (List<?>) ((Map<?, ?>) json(reply).get("response")).get("docs")) {
      ids.add(((Map<?, ?>) doc).get("id"));
    }
    return ids;
  }

  /** The parameters Solr received, as Solr echoes them. */
  private static Map<?, ?> echoed(Reply reply) throws Exception {
    // Solr echoes parameters in responseHeader.params only when asked, so tests using this helper
    // pass echoParams=explicit or all.
    return (Map<?, ?>) ((Map<?, ?>) json(reply).get("responseHeader")).get("params");
  }

  // --- the jobs ---

  @Test
  public void pipelinesAreSeededCreatedUpdatedRefreshedAndDeleted() throws Exception {
    assertTrue(RunningProgram.call("GET", "/query-pipelines", null).body.contains("\"id\":\"default\""));
    pipeline("crud", "[{\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"color_s:red\"}]},{\"type\":\"solr-query\"}]");
    assertTrue(RunningProgram.call("GET", "/query-pipelines", null).body.contains("\"id\":\"crud\""));
    // The stage's fq color_s:red leaves d1 and d3, in id order.
    assertEquals("[d1, d3]", ids(search("crud", "q=*:*&wt=json&sort=id+asc")).toString());

    Reply updated = RunningProgram.call("PUT", "/query-pipelines/crud",
        "{\"id\":\"crud\",\"stages\":[{\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"color_s:blue\"}]},{\"type\":\"solr-query\"}]}");
    assertEquals(200, updated.status);
    assertTrue(RunningProgram.call("GET", "/query-pipelines/crud", null).body.contains("color_s:blue"));
    assertEquals(204, RunningProgram.call("PUT", "/query-pipelines/crud/refresh", null).status);
    // After the update and refresh the filter is color_s:blue, leaving only d2.
    assertEquals("[d2]", ids(search("crud", "q=*:*&wt=json")).toString());

    // a value the stage's schema does not allow is refused
    assertEquals(400, RunningProgram.call("POST", "/query-pipelines", "{\"id\":\"bad\",\"stages\":[{\"type\":\"solr-query\",\"httpMethod\":\"PUT\"}]}").status);
    assertEquals(204, RunningProgram.call("DELETE", "/query-pipelines/crud", null).status);
    assertEquals(404, RunningProgram.call("GET", "/query-pipelines/crud", null).status);
    // Once deleted, the pipeline can no longer serve searches.
    assertEquals(404, search("crud", "q=*:*").status);
  }

  @Test
  public void searchesPassSolrsAnswerBackInJsonAndXmlWithGetAndPost() throws Exception {
    Reply json = search("default", "q=red&qf=title_txt&wt=json");
    // q=red over title_txt matches "red shoes" d1 and "red hat" d3, so numFound is 2.
    assertEquals(2, ((Map<?, ?>) json(json).get("response")).get("numFound"));
    assertTrue(json.header("Content-Type"), json.header("Content-Type").startsWith("application/json"));
    // Solr's own headers come along (the program answers no Last-Modified of its own)
    assertTrue(json.header("Last-Modified") != null && json.header("ETag") != null);

    Reply xml = search("default", "q=red&qf=title_txt&wt=xml");
    assertEquals(200, xml.status);
    // With wt=xml the program passes Solr's XML and its content type through unchanged.
    assertTrue(xml.header("Content-Type"), xml.header("Content-Type").startsWith("application/xml"));
    assertTrue(xml.body, xml.body.contains("<result name=\"response\" numFound=\"2\""));

    // The form body carries the same parameters a GET would; shoes matches d1 and d2.
    Reply posted = call("POST", "/query-pipelines/default/collections/" + C + "/select", "q=shoes&qf=title_txt&wt=json", FORM);
    assertEquals(2, ((Map<?, ?>) json(posted).get("response")).get("numFound"));

    // An unknown pipeline and an unknown collection each answer 404.
    assertEquals(404, search("nothing", "q=*:*").status);
    assertEquals(404, call("GET", "/query-pipelines/default/collections/nothing/select?q=*:*", null, null).status);
  }

  @Test
  public void stageInstancesAreStoredAndTested() throws Exception {
    String stage = "{\"id\":\"qs_rows\",\"type\":\"set-params\",\"params\":[{\"key\":\"rows\",\"value\":\"1\"}]}";
    assertTrue(RunningProgram.call("GET", "/query-stages/schema", null).body.contains("\"landing-page\""));
    assertEquals(200, RunningProgram.call("POST", "/query-stages/instances", stage).status);
    assertTrue(RunningProgram.call("GET", "/query-stages/instances", null).body.contains("\"id\":\"qs_rows\""));
    assertEquals(200, RunningProgram.call("PUT", "/query-stages/instances/qs_rows", stage.replace("\"1\"", "\"2\"")).status);

    // The stored stage now sets rows to 2, replacing the request's rows=9. q passes through
    // untouched, and parameter values come back as lists. With no solr-query stage there is no
    // response.
    Map<?, ?> tested = json(RunningProgram.call("GET", "/query-stages/instances/qs_rows/test?q=x&rows=9", null));
    Map<?, ?> params = (Map<?, ?>) ((Map<?, ?>) tested.get("request")).get("params");
    assertEquals("[2]", params.get("rows").toString());
    assertEquals("[x]", params.get("q").toString());
    assertNull(tested.get("response"));

    // Tests an unstored stage config against a collection; the answer shows the request the stage
    // produced.
    Reply posted = call("POST", "/query-stages/test?q=x&collection=" + C, "{\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"a\"}]}", "application/json");
    assertTrue(posted.body, posted.body.contains("\"fq\":[\"a\"]"));
    // A collection that does not exist answers 404.
    assertEquals(404, call("POST", "/query-stages/test?collection=nothing", "{\"type\":\"set-params\"}", "application/json").status);
    // a stage that fails answers its error: solr-query needs the request handler only a pipeline search gives
    Reply failed = call("POST", "/query-stages/test?collection=" + C, "{\"type\":\"solr-query\"}", "application/json");
    assertEquals(500, failed.status);
    assertTrue(failed.body, failed.body.contains("Missing required 'requestHandler' property"));

    assertEquals(204, RunningProgram.call("DELETE", "/query-stages/instances/qs_rows", null).status);
    // After delete, testing the stored stage answers 404.
    assertEquals(404, RunningProgram.call("GET", "/query-stages/instances/qs_rows/test", null).status);
  }

  @Test
  public void profilesAliasAPipelineForACollection() throws Exception {
    pipeline("qp_blue", "[{\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"color_s:blue\"}]},{\"type\":\"solr-query\"}]");
    String profiles = "/collections/" + C + "/query-profiles";
    // The body is the bare pipeline id; the GET of all profiles maps profile names to pipeline
    // ids.
    assertEquals(204, call("PUT", profiles + "/shop", "qp_blue", "application/json").status);
    assertEquals("qp_blue", json(RunningProgram.call("GET", profiles, null)).get("shop"));
    // Searching through profile shop runs qp_blue, so both GET and form POST give only d2.
    assertEquals("[d2]", ids(call("GET", profiles + "/shop/select?q=*:*&wt=json", null, null)).toString());
    assertEquals("[d2]", ids(call("POST", profiles + "/shop/select", "q=*:*&wt=json", FORM)).toString());
    // An unknown profile and a deleted profile each answer 404.
    assertEquals(404, call("GET", profiles + "/nothing/select?q=*:*", null, null).status);
    assertEquals(204, RunningProgram.call("DELETE", profiles + "/shop", null).status);
    assertEquals(404, call("GET", profiles + "/shop/select?q=*:*", null, null).status);
  }

  @Test
  public void searchDefaultsTemplateIsAPipelineThatSearches() throws Exception {
    // The id parameter names the pipeline the template produces; its stage types come in the order
    // search-fields, facet, solr-query.
    Reply template = RunningProgram.call("GET", "/pipeline-templates/query/search-defaults?id=qp_template", null);
    Map<?, ?> pipeline = json(template);
    assertEquals("qp_template", pipeline.get("id"));
    List<String> types = new ArrayList<>();
    for (Object stage : (List<?>) pipeline.get("stages")) {
      types.add((String) ((Map<?, ?>) stage).get("type"));
    }
    assertEquals("[search-fields, facet, solr-query]", types.toString());
    // The template body is stored as is, and with no filter in it a search finds all three
    // documents.
    assertEquals(200, RunningProgram.call("POST", "/query-pipelines", template.body).status);
    assertEquals(3, ids(search("qp_template", "q=*:*&wt=json")).size());
  }

  // --- the rules pipelines rest on ---

  @Test
  public void refsTakeTheStoredStageWithTheirOwnParams() throws Exception {
    assertEquals(200, RunningProgram.call("POST", "/query-stages/instances",
        "{\"id\":\"qs_red\",\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"color_s:red\"}]}").status);
    // A ref stage runs the stored stage qs_red, so qp_ref filters to red: d1 and d3.
    pipeline("qp_ref", "[{\"type\":\"ref\",\"id\":\"qs_red\"},{\"type\":\"solr-query\"}]");
    // stageParams replaces the stored stage's params for this pipeline only, so the blue filter
    // leaves d2 while qs_red itself stays red.
    pipeline("qp_ref_params", "[{\"type\":\"ref\",\"id\":\"qs_red\",\"stageParams\":{\"params\":[{\"key\":\"fq\",\"value\":\"color_s:blue\"}]}},{\"type\":\"solr-query\"}]");
    // skip set true means the referenced stage does not run, so nothing is filtered and all three
    // documents come back.
    pipeline("qp_ref_skip", "[{\"type\":\"ref\",\"id\":\"qs_red\",\"skip\":true},{\"type\":\"solr-query\"}]");
    assertEquals("[d1, d3]", ids(search("qp_ref", "q=*:*&wt=json&sort=id+asc")).toString());
    assertEquals("[d2]", ids(search("qp_ref_params", "q=*:*&wt=json")).toString());
    assertEquals(3, ids(search("qp_ref_skip", "q=*:*&wt=json")).size());
    // A ref to a stored stage that does not exist is refused with 404 when the pipeline is
    // created.
    assertEquals(404, RunningProgram.call("POST", "/query-pipelines", "{\"id\":\"qp_ref_none\",\"stages\":[{\"type\":\"ref\",\"id\":\"nothing\"}]}").status);
  }

  @Test
  public void aFailingStageStopsTheSearchWithItsErrorAndAFalseConditionPassesTheRequestOn() throws Exception {
    // The script's throw fails the search with 500 and a JSON body whose error is PIPE-0005 and
    // whose details carry the thrown text.
    pipeline("qp_fail", "[{\"type\":\"javascript\",\"script\":\"throw 'no such luck'\"},{\"type\":\"solr-query\"}]");
    Reply failed = search("qp_fail", "q=*:*");
    assertEquals(500, failed.status);
    Map<?, ?> error = failed.json(Map.class);
    assertEquals("PIPE-0005", error.get("error"));
    assertTrue(failed.body, error.get("details").toString().contains("no such luck"));
    // a script that does not parse fails the same way, as a JSON error
    pipeline("qp_unparsed", "[{\"type\":\"javascript\",\"script\":\"this is not javascript\"},{\"type\":\"solr-query\"}]");
    assertEquals("PIPE-0005", search("qp_unparsed", "q=*:*").json(Map.class).get("error"));

    // The condition is checked for each request. With q=red the stage adds fq color_s:blue, and no
    // document is both blue and titled red, so 0. With q=shoes the stage does not run and d1 and
    // d2 match.
    pipeline("qp_cond", "[{\"type\":\"set-params\",\"condition\":\"request.getFirstParam('q') == 'red'\","
        + "\"params\":[{\"key\":\"fq\",\"value\":\"color_s:blue\"}]},{\"type\":\"solr-query\"}]");
    assertEquals(0, ids(search("qp_cond", "q=red&df=title_txt&wt=json")).size());
    assertEquals("[d1, d2]", ids(search("qp_cond", "q=shoes&df=title_txt&wt=json&sort=id+asc")).toString());
  }

  // --- each stage ---

  @Test
  public void solrQueryStagePostsToSolrAndAllowsTheHandlersItLists() throws Exception {
    // The stage sends its request to Solr by POST and lists get as an allowed handler; select
    // still works, as the first search shows.
    pipeline("qp_solr", "[{\"type\":\"solr-query\",\"httpMethod\":\"POST\",\"allowedRequestHandlers\":[\"get\"]}]");
    assertEquals("[d1, d3]", ids(search("qp_solr", "q=color_s:red&wt=json&sort=id+asc")).toString());
    // Solr's get handler answers one document under doc instead of a response list.
    Reply got = call("GET", "/query-pipelines/qp_solr/collections/" + C + "/get?id=d2&wt=json", null, null);
    assertEquals("d2", ((Map<?, ?>) json(got).get("doc")).get("id"));
    // a handler the stage does not list fails the search; without a list only select is allowed
    Reply refused = call("GET", "/query-pipelines/qp_solr/collections/" + C + "/query?q=*:*", null, null);
    assertEquals(500, refused.status);
    assertTrue(refused.body, refused.body.contains("Request Handler 'query' not allowed"));
    // The default pipeline lists no handlers, so get is refused there with the message shown.
    assertTrue(call("GET", "/query-pipelines/default/collections/" + C + "/get?id=d1", null, null).body
        .contains("Request handler 'get' not allowed"));
  }

  @Test
  public void searchFieldsSetTheFieldsSearchedAndReturnedAndDefaultsTheRequestMayOverride() throws Exception {
    // Stage config: rows 1, sort id desc, query field title_txt with boost 2.0, returned fields id
    // and color_s, and minimum match 100%.
    pipeline("qp_fields", "[{\"type\":\"search-fields\",\"rows\":1,\"sort\":\"id desc\",\"queryFields\":[{\"field\":\"title_txt\",\"boost\":2.0}],"
        + "\"returnFields\":[\"id\",\"color_s\"],\"minimumMatch\":\"100%\"},{\"type\":\"solr-query\"}]");
    Reply reply = search("qp_fields", "q=red+shoes&wt=json&echoParams=all");
    // The stage chooses the edismax parser and renders each query field as field^boost.
    Map<?, ?> params = echoed(reply);
    assertEquals("edismax", params.get("defType"));
    assertEquals("title_txt^2.0", params.get("qf"));
    // With 100% minimum match only d1 holds both red and shoes, returned with just id and color_s.
    assertEquals("[{color_s=red, id=d1}]", ((Map<?, ?>) json(reply).get("response")).get("docs").toString());
    // the request's own rows and sort win over the stage's
    assertEquals("[d1, d3]", ids(search("qp_fields", "q=red&wt=json&rows=5&sort=id+asc")).toString());
  }

  @Test
  public void facetStageFacetsTheConfiguredFields() throws Exception {
    // minCount 2 keeps red (d1 and d3) and drops blue (d2 only). prefix z keeps zeta (d2 and d3)
    // and leaves out acme.
    pipeline("qp_facets", "[{\"type\":\"facet\",\"fieldFacets\":[{\"field\":\"color_s\",\"minCount\":2},{\"field\":\"brand_s\",\"prefix\":\"z\"}]},{\"type\":\"solr-query\"}]");
    Map<?, ?> facets = (Map<?, ?>) ((Map<?, ?>) json(search("qp_facets", "q=*:*&wt=json&rows=0")).get("facet_counts")).get("facet_fields");
    // Solr's JSON lists field facets as a flat sequence of value then count.
    assertEquals("[red, 2]", facets.get("color_s").toString());
    assertEquals("[zeta, 2]", facets.get("brand_s").toString());
  }

  @Test
  public void setParamsReplacesAppendsDefaultsAndRemoves() throws Exception {
    pipeline("qp_set", "[{\"type\":\"set-params\",\"params\":[{\"key\":\"rows\",\"value\":\"1\"},"
        + "{\"key\":\"fq\",\"value\":\"color_s:red\",\"policy\":\"append\"},{\"key\":\"wt\",\"value\":\"xml\",\"policy\":\"default\"},"
        + "{\"key\":\"sort\",\"value\":\"id asc\",\"policy\":\"default\"},{\"key\":\"debugQuery\",\"policy\":\"remove\"}]},{\"type\":\"solr-query\"}]");
    // Trace of the policies: rows is replaced, 5 becoming 1. The stage's fq is appended after the
    // request's brand_s:zeta. The default wt xml loses to the request's json, while the default
    // sort applies because the request has none. debugQuery is removed.
    Map<?, ?> params = echoed(search("qp_set", "q=*:*&wt=json&rows=5&fq=brand_s:zeta&debugQuery=true&echoParams=explicit"));
    assertEquals("1", params.get("rows"));
    assertEquals("[brand_s:zeta, color_s:red]", params.get("fq").toString());
    assertEquals("json", params.get("wt"));
    assertEquals("id asc", params.get("sort"));
    assertFalse(params.containsKey("debugQuery"));
  }

  @Test
  public void storedParametersAreAddedByTheIdTheRequestNames() throws Exception {
    // key names the request parameter, here saved, whose value is the id of a saved parameter set
    // for this collection.
    pipeline("qp_stored", "[{\"type\":\"stored-parameters\",\"key\":\"saved\"},{\"type\":\"solr-query\"}]");
    Reply stored = search("qp_stored", "q=*:*&wt=json&saved=saved1&echoParams=explicit");
    // saved1's two pairs become fq color_s:red and fq brand_s:zeta, and the entry without an
    // equals sign adds nothing; only d3 is both red and zeta.
    assertEquals("[color_s:red, brand_s:zeta]", echoed(stored).get("fq").toString());
    assertEquals("[d3]", ids(stored).toString());
    // an unknown id leaves the query as it is
    assertEquals(3, ids(search("qp_stored", "q=*:*&wt=json&saved=nothing")).size());
  }

  @Test
  public void subQueryAnswerAggregatedIntoWeightsBoostsTheSearch() throws Exception {
    // The aggregation groups signals by doc_id_s and sums weight_d into weight_d, giving d2 5 and
    // d3 1.
    assertEquals(204, RunningProgram.call("POST", "/aggregator/aggregations", "{\"id\":\"qp_weights\",\"groupingFields\":[\"doc_id_s\"],"
        + "\"aggregator\":\"simple\",\"aggregates\":[{\"type\":\"sum\",\"sourceFields\":[\"weight_d\"],\"targetField\":\"weight_d\"}]}").status);
    // The sub-query stage fetches every signal into the signals key, aggregating turns them into
    // per-document weights under weights, and advanced-boost writes those weights into bq before
    // the search.
    pipeline("qp_recs", "[{\"type\":\"sub-query\",\"collectionId\":\"qp_signals\",\"key\":\"signals\",\"params\":[{\"key\":\"q\",\"value\":\"*:*\"}]},"
        + "{\"type\":\"aggregating\",\"aggregationId\":\"qp_weights\",\"key\":\"signals\",\"resultKey\":\"weights\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"weights\",\"boostingParam\":\"bq\"},{\"type\":\"solr-query\"}]");
    Reply boosted = search("qp_recs", "q=*:*&wt=json&echoParams=explicit");
    // One clause per weighted document, so d2 with 5.0 ranks first, then d3 with 1.0, then d1 with
    // no boost.
    assertEquals("[id:d3^1.0, id:d2^5.0]", echoed(boosted).get("bq").toString());
    assertEquals("[d2, d3, d1]", ids(boosted).toString());

    // as local params in front of q, with the weights scaled into the range
    pipeline("qp_recs_scaled", "[{\"type\":\"sub-query\",\"collectionId\":\"qp_signals\",\"key\":\"signals\",\"params\":[{\"key\":\"q\",\"value\":\"*:*\"}]},"
        + "{\"type\":\"aggregating\",\"aggregationId\":\"qp_weights\",\"key\":\"signals\",\"resultKey\":\"weights\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"weights\",\"boostingMethod\":\"query-parser\",\"scaleRange\":{\"scaleMin\":1,\"scaleMax\":10}},"
        + "{\"type\":\"solr-query\"}]");
    // The query-parser method adds one bbqN parameter per weight and puts a {!boost b=$bbqN}
    // prefix in front of q. scaleRange maps the lowest weight, 1, to 1 and the highest, 5, to 10.
    Map<?, ?> params = echoed(search("qp_recs_scaled", "q=*:*&wt=json&echoParams=explicit"));
    assertEquals("{!boost b=$bbq0}{!boost b=$bbq1}*:*", params.get("q"));
    // Solr's map(x,0,0,1,w) gives 1 where the document does not match (score 0) and w where it
    // does, so d2 is multiplied by 10 and d3 by 1.
    assertEquals("map(query({!field f='id' v='d2'}), 0, 0, 1, 10.0)", params.get("bbq0"));
    assertEquals("map(query({!field f='id' v='d3'}), 0, 0, 1, 1.0)", params.get("bbq1"));
    // without q nothing follows the prefixes
    assertEquals("{!boost b=$bbq0}{!boost b=$bbq1}", echoed(search("qp_recs_scaled", "wt=json&echoParams=explicit")).get("q"));
  }

  @Test
  public void aggregatingStageAddsTheGroupsOfTheAnswerToIt() throws Exception {
    // Grouping on color_s only, so each group carries its color and a count_i.
    assertEquals(204, RunningProgram.call("POST", "/aggregator/aggregations", "{\"id\":\"qp_by_color\",\"groupingFields\":[\"color_s\"],"
        + "\"aggregator\":\"simple\"}").status);
    // Running after solr-query, aggregating groups Solr's answer and adds the groups to it under
    // the key resultKey names.
    pipeline("qp_agg", "[{\"type\":\"solr-query\"},{\"type\":\"aggregating\",\"aggregationId\":\"qp_by_color\",\"resultKey\":\"groups\"}]");
    Map<?, ?> answer = json(search("qp_agg", "q=*:*&wt=json"));
    assertEquals(3, ((Map<?, ?>) answer.get("response")).get("numFound"));
    List<?> groups = (List<?>) ((Map<?, ?>) answer.get("fusionResponse")).get("groups");
    assertEquals(2, groups.size());
    for (Object group : groups) {
      Map<?, ?> g = (Map<?, ?>) group;
      // Red counts d1 and d3, giving 2; blue counts d2 alone, giving 1.
      assertEquals(g.toString(), "red".equals(g.get("color_s")) ? 2 : 1, g.get("count_i"));
    }
  }

  @Test
  public void boostStageBoostsWhereItsRulesMatchTheQuery() throws Exception {
    // The rule's keyword is shoes, and when q matches it, brand_s zeta gets a boost of 100.
    pipeline("qp_boost", "[{\"type\":\"boost\",\"rules\":[{\"keyword\":\"shoes\",\"field\":\"brand_s\",\"boosts\":[{\"value\":\"zeta\",\"boost\":100}]}]},"
        + "{\"type\":\"solr-query\"}]");
    Reply boosted = search("qp_boost", "q=shoes&qf=title_txt&wt=json&echoParams=explicit");
    // As with the map above, matching documents score 100 and others 1. q=shoes matches d1 acme
    // and d2 zeta, so d2 ranks first.
    assertEquals("map(query({!field f='brand_s' v='zeta'}), 0, 0, 1, 100.0)", echoed(boosted).get("boost"));
    assertEquals("[d2, d1]", ids(boosted).toString());
    // q=red does not match the keyword, so no boost parameter is added.
    assertFalse(echoed(search("qp_boost", "q=red&qf=title_txt&wt=json&echoParams=explicit")).containsKey("boost"));
  }

  @Test
  public void blockStageLeavesOutDocumentsWhereItsRulesMatchTheQuery() throws Exception {
    // The exact strategy blocks brand_s acme only when the query is exactly red.
    pipeline("qp_block", "[{\"type\":\"block\",\"rules\":[{\"keyword\":\"red\",\"strategy\":\"exact\",\"field\":\"brand_s\",\"blocks\":[\"acme\"]}]},"
        + "{\"type\":\"solr-query\"}]");
    // q=red matches d1 and d3, and blocking acme leaves d3.
    assertEquals("[d3]", ids(search("qp_block", "q=red&df=title_txt&wt=json")).toString());
    // "red hat" is not exactly red, so nothing is blocked and d1 and d3 come back.
    assertEquals("[d1, d3]", ids(search("qp_block", "q=red+hat&df=title_txt&wt=json&sort=id+asc")).toString());
    // the rules are matched against the parameter the stage names, as it came: '%' and '+' included
    pipeline("qp_block_term", "[{\"type\":\"block\",\"queryParam\":\"term\",\"rules\":[{\"keyword\":\"100% c++\",\"strategy\":\"exact\","
        + "\"field\":\"id\",\"blocks\":[\"d2\"]}]},{\"type\":\"solr-query\"}]");
    // The term parameter decodes to "100% c++", which matches the keyword exactly, so d2 is left
    // out.
    assertEquals("[d1, d3]", ids(search("qp_block_term", "q=*:*&term=100%25+c%2B%2B&wt=json&sort=id+asc")).toString());
  }

  @Test
  public void landingPageStageAddsTheUrlsOfTheBestMatchingRules() throws Exception {
    // After Java and JSON unescaping the regex rule is (\w+) (\w+); its url format %2$s/%1$s puts
    // the second captured word before the first.
    String rules = "\"rules\":[{\"keyword\":\"boots\",\"url\":\"/boots\"},{\"keyword\":\"(\\\\w+) (\\\\w+)\",\"strategy\":\"regex\",\"url\":\"/%2$s/%1$s\"},"
        + "{\"keyword\":\"shoes\",\"url\":\"/shoes\"},{\"keyword\":\"red shoes\",\"strategy\":\"exact\",\"url\":\"/red-shoes\"}]";
    // matchCount 2 caps how many landing pages are answered.
    pipeline("qp_landing", "[{\"type\":\"landing-page\",\"matchCount\":2," + rules + "},{\"type\":\"solr-query\"}]");
    // For "red shoes" the exact rule and the shoes keyword rule are answered, and the regex rule,
    // which also matches two words, is not within the two.
    assertEquals("[/red-shoes, /shoes]", json(search("qp_landing", "q=red+shoes&wt=json&rows=0")).get("landing-pages").toString());
    // For "red hat" only the regex rule matches, capturing red and hat, which gives /hat/red.
    assertEquals("[/hat/red]", json(search("qp_landing", "q=red+hat&wt=json&rows=0")).get("landing-pages").toString());
    assertTrue(search("qp_landing", "q=red+hat&wt=xml&rows=0").body.contains("<arr name=\"landing-pages\"><str>/hat/red</str></arr>"));
    // With no matching rule the key is left out of the answer entirely.
    assertFalse(json(search("qp_landing", "q=hat&wt=json&rows=0")).containsKey("landing-pages"));
  }

  @Test
  public void returnQueryParamsStageAddsTheParametersToTheAnswer() throws Exception {
    // Placed after solr-query, the stage adds the parameters sent, including the stage-set fq,
    // beside Solr's answer.
    pipeline("qp_params", "[{\"type\":\"set-params\",\"params\":[{\"key\":\"fq\",\"value\":\"color_s:red\"}]},{\"type\":\"solr-query\"},"
        + "{\"type\":\"return-query-params\"}]");
    Map<?, ?> answer = json(search("qp_params", "q=*:*&wt=json&rows=0"));
    assertEquals(2, ((Map<?, ?>) answer.get("response")).get("numFound"));
    assertEquals("[color_s:red]", ((Map<?, ?>) answer.get("query-params")).get("fq").toString());
    // with no answer from Solr the parameters are the answer
    pipeline("qp_params_only", "[{\"type\":\"return-query-params\"}]");
    Map<?, ?> only = json(search("qp_params_only", "q=x&wt=json"));
    // With no solr-query stage the answer holds the query-params key alone.
    assertEquals("[query-params]", only.keySet().toString());
    assertEquals("[x]", ((Map<?, ?>) only.get("query-params")).get("q").toString());
  }

  @Test
  public void loggingStageLogsTheMessage() throws Exception {
    pipeline("qp_logging", "[{\"type\":\"logging\",\"detailed\":true},{\"type\":\"solr-query\"}]");
    // nanoTime makes the mark unique, so only this search's log line matches.
    String mark = "qplogmark" + System.nanoTime();
    assertEquals(200, search("qp_logging", "q=" + mark + "&wt=json").status);
    // the program's log goes to Solr's logs collection
    long deadline = System.currentTimeMillis() + 30000;
    String found;
    // Waits, commits the logs collection and queries again until the mark is found or 30 seconds
    // pass. The assert then expects one line naming the pipeline and, since detailed is set, its
    // context.
    do {
      Thread.sleep(500);
      solrUpdate("logs", null);
      found = RunningProgram.call("GET", RunningSolr.solrUrl() + "/logs/select?wt=json&q=message_t:" + mark, null, null).body;
    } while (found.contains("\"numFound\":0") && System.currentTimeMillis() < deadline);
    assertTrue(found, found.contains("\"numFound\":1") && found.contains("qp_logging") && found.contains("context:"));
  }

  @Test
  public void securityTrimmingAsksTheConnectorsServiceForTheUsersFilter() throws Exception {
    pipeline("qp_trim", "[{\"type\":\"security-trimming\"},{\"type\":\"solr-query\"}]");
    Reply anonymous = search("qp_trim", "q=*:*&wt=json");
    assertEquals(500, anonymous.status);
    // Without a user name the stage fails the search and says what is missing.
    assertTrue(anonymous.body, anonymous.body.contains("Missing required 'username' request parameter"));
    // the collection has no data sources, so the connectors service has no filter for the user
    assertEquals(3, ids(search("qp_trim", "q=*:*&wt=json", "fusion-user-name", "ann")).size());
    // The user name may come from the header or from the username parameter. Either way no filter
    // is added, so all three documents return.
    assertEquals(3, ids(search("qp_trim", "q=*:*&wt=json&username=ann")).size());
  }

  @Test
  public void jdbcStageAddsTheRowsOfItsQueryToTheRequest() throws Exception {
    // H2 in-memory database; DB_CLOSE_DELAY=-1 keeps it alive after this connection closes, so the
    // program's stage can open it by the same URL.
    String url = "jdbc:h2:mem:qp_prefs;DB_CLOSE_DELAY=-1";
    try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
      statement.execute("CREATE TABLE prefs(username VARCHAR(20), color VARCHAR(20))");
      statement.execute("INSERT INTO prefs VALUES('ann', 'blue'), ('bob', 'red')");
    }
    // The prepared statement builds a column named fq holding color_s: plus the user's color. Its
    // ? is bound from the request parameter named in preparedStatementKeys, user, and the row is
    // added to the request as that parameter.
    pipeline("qp_jdbc", "[{\"type\":\"jdbc\",\"driver\":\"org.h2.Driver\",\"connection\":\"" + url + "\",\"join\":true,"
        + "\"preparedStatement\":\"SELECT 'color_s:' || color AS \\\"fq\\\" FROM prefs WHERE username = ?\",\"preparedStatementKeys\":[\"user\"]},"
        + "{\"type\":\"solr-query\"}]");
    // ann's row gives fq color_s:blue, so d2; bob's gives red, so d1 and d3; nobody has no row, so
    // no filter and all three.
    assertEquals("[d2]", ids(search("qp_jdbc", "q=*:*&wt=json&user=ann")).toString());
    assertEquals("[d1, d3]", ids(search("qp_jdbc", "q=*:*&wt=json&user=bob&sort=id+asc")).toString());
    assertEquals(3, ids(search("qp_jdbc", "q=*:*&wt=json&user=nobody")).size());
  }

  @Test
  public void javascriptStageChangesTheRequest() throws Exception {
    // The script sets fq from the request's color parameter and puts the collection name into a
    // coll parameter, which echoParams then shows as qp_items.
    pipeline("qp_js", "[{\"type\":\"javascript\",\"script\":\"request.putSingleParam('fq', 'color_s:' + request.getFirstParam('color'));"
        + " request.putSingleParam('coll', collection);\"},{\"type\":\"solr-query\"}]");
    Reply reply = search("qp_js", "q=*:*&color=blue&wt=json&echoParams=explicit");
    assertEquals("[d2]", ids(reply).toString());
    assertEquals(C, echoed(reply).get("coll"));
  }
}
