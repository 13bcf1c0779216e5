/*
 * Builds a shop catalog and its aggregated-signals collection once, then checks what the
 * recommendation endpoints and the recommendation query stages make of them, all through the
 * running program. The class setup writes click aggregations and event-miner entity documents into
 * rec_shop_signals_aggr and four catalog documents into rec_shop. Every test reads that shared
 * data and none removes it. The endpoint tests read the "items" list of REC paths. The stage tests
 * create query pipelines and compare the top hit of one search, q=shoes over title_txt, as each
 * pipeline shapes it.
 */
package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.service.RunningProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Recommendations from aggregated signals (as the aggregation writes them through
 * _aggregation_default) and the query stages that use them, through the running program and Solr.
 */
public class RecommendationsTest {

  /**
   * Base path of the recommendation endpoints for rec_shop; each endpoint name is appended after
   * it.
   */
  private static final String REC = "/recommend/rec_shop";
  /**
   * Content type that the catalog post to the default index pipeline is sent with; the other calls
   * go through call without one.
   */
  private static final String DOCS = "application/vnd.ixsadex-document";

  @BeforeClass
  public static void signalsAreAggregated() throws Exception {
    // Both collections must exist before the aggregation and catalog posts below, and a 200 is
    // required, so neither may exist yet.
    assertEquals(200, call("POST", "/collections", "{\"id\":\"rec_shop\"}").status);
    assertEquals(200, call("POST", "/collections", "{\"id\":\"rec_shop_signals_aggr\"}").status);
    assertEquals(204, call("PUT", "/collections/rec_shop/features/signals?callback=false", "{\"enabled\":true}").status);
    // The array is closed only after the entities, so each click document below ends with its own
    // comma.
    StringBuilder aggr = new StringBuilder("[");
    // click aggregation: query, item, summed weight
    String[][] clicks = {{"red shoes", "p1", "5.0"}, {"red shoes", "p2", "1.0"}, {"running shoes", "p2", "4.0"},
        {"running shoes", "p3", "2.0"}, {"shoes", "p1", "1.5"}, {"blue hat", "p4", "3.0"}};
    // Click i becomes document "c"+i. These weights are what the endpoint tests later sum; for
    // example "shoes" adds 1.5 to p1's 5.0 from "red shoes".
    for (int i = 0; i < clicks.length; i++) {
      aggr.append("{\"id\":\"c").append(i).append("\",\"query_s\":\"").append(clicks[i][0]).append("\",\"doc_id_s\":\"")
          .append(clicks[i][1]).append("\",\"weight_d\":").append(clicks[i][2])
          .append(",\"type_s\":\"click\",\"flag_s\":\"aggr\",\"aggr_type_s\":\"click@doc_id_s-query_s\"},");
    }
    // event-miner entities: a user, the query it made and the items it clicked
    aggr.append(entity("u1", "user_id_s", "\"out_clicks_ss\":[\"p1\",\"p2\"],\"out_clicks_counts_is\":[2,1],\"out_queries_ss\":[\"red shoes\"]")).append(',')
        .append(entity("bb6f733d-98e0-38de-a635-43c52be1d39d", "query_s", "\"query_orig_s\":\"red shoes\",\"out_clicks_ss\":[\"p1\",\"p2\",\"p5\"],\"out_clicks_counts_is\":[3,1,1],\"in_user_ids_ss\":[\"u1\"]")).append(',')
        .append(entity("p1", "doc_id_s", "\"in_queries_ss\":[\"red shoes\"],\"in_user_ids_ss\":[\"u1\",\"u2\"],\"co_occurring_docIds_ss\":[\"p2\"]")).append(',')
        .append(entity("p2", "doc_id_s", "\"in_queries_ss\":[\"red shoes\"],\"in_user_ids_ss\":[\"u1\"]")).append(']');
    // Committed at once, so the tests can read the aggregations without waiting.
    assertEquals(200, call("POST", "/index-pipelines/_aggregation_default/collections/rec_shop_signals_aggr/index?commit=true",
        aggr.toString()).status);
    // p3's title is the bare word "shoes" and p4 has no catalog document, so p4 can appear only
    // among the aggregations, never as a search hit.
    String catalog = "[{\"id\":\"p1\",\"fields\":[{\"name\":\"title\",\"value\":\"red leather shoes for the city walks\"}]},"
        + "{\"id\":\"p2\",\"fields\":[{\"name\":\"title\",\"value\":\"trail shoes with grip for the mountains\"}]},"
        + "{\"id\":\"p3\",\"fields\":[{\"name\":\"title\",\"value\":\"shoes\"}]},"
        + "{\"id\":\"p5\",\"fields\":[{\"name\":\"title\",\"value\":\"canvas shoes in many colours for kids and adults\"}]}]";
    // Sent to the full URL that start() returns, with the document content type, instead of
    // through call.
    assertEquals(200, RunningProgram.call("POST", RunningProgram.start() + "/index-pipelines/default/collections/rec_shop/index?commit=true",
        catalog, DOCS).status);
  }

  /**
   * Every entity gets the id "e-" plus its own id and the same aggr_type_s, whatever its type.
   * fields is spliced in raw, so it must be JSON members without enclosing braces.
   */
  private static String entity(String id, String type, String fields) {
    return "{\"id\":\"e-" + id + "\",\"entity_id_s\":\"" + id + "\",\"entity_type_s\":\"" + type + "\",\"aggr_type_s\":\"em@user_id_s\"," + fields + "}";
  }

  private static RunningProgram.Reply call(String method, String path, String json) throws Exception {
    return RunningProgram.call(method, path, json);
  }

  /**
   * Fails with the reply body as its message unless the GET answers 200, then returns the reply's
   * "items" list, or null when there is none.
   */
  private static List<?> items(String path) throws Exception {
    RunningProgram.Reply reply = call("GET", path, null);
    assertEquals(reply.body, 200, reply.status);
    return (List<?>) reply.json(Map.class).get("items");
  }

  @Test
  public void itemsAndQueriesFollowTheSummedSignals() throws Exception {
    // "Red Shoes" sums the weights of every click query sharing a word with it: p1 = 5.0 + 1.5 =
    // 6.5, p2 = 1.0 (red shoes) + 4.0 (running shoes) = 5.0, p3 = 2.0. p4 from "blue hat" stays
    // out, and the differing case changes nothing.
    assertEquals("[{docId=p1, weight=6.5}, {docId=p2, weight=5.0}, {docId=p3, weight=2.0}]", items(REC + "/itemsForQuery?q=Red%20Shoes").toString());
    // The filter keeps only p2 and rows caps the list at one, with p2's weight still the full 5.0.
    assertEquals("[{docId=p2, weight=5.0}]", items(REC + "/itemsForQuery?q=red%20shoes&fq=doc_id_s:p2&rows=1").toString());
    // Lists the queries that led to p2, by descending weight.
    assertEquals("[{query=running shoes, weight=4.0}, {query=red shoes, weight=1.0}]", items(REC + "/queriesForItem?docId=p2").toString());
    // p4's only query, "blue hat", leads back to p4
    assertEquals("[{docId=p4, weight=3.0}]", items(REC + "/itemsForItem?docId=p4").toString());
    // POST on the bare /recommend path is answered with 410; unknown collections are answered with
    // 404.
    assertEquals(410, call("POST", "/recommend", "{}").status);
    assertEquals(404, call("GET", "/recommend/nothing/itemsForQuery?q=x", null).status);
    assertEquals(404, call("GET", "/recommend/nothing/relatedItems?item=u1", null).status);
  }

  @Test
  public void relatedItemsAndGraphFollowTheEntities() throws Exception {
    Map<?, ?> user = (Map<?, ?>) items(REC + "/relatedItems?item=u1&type=user").get(0);
    // u1 clicked p1 and p2; its query "red shoes" also led to p5
    assertEquals("[p5]", user.get("related_docIds_ss").toString());
    // An unknown item yields an empty list rather than an error status.
    assertEquals("[]", items(REC + "/relatedItems?item=nobody").toString());
    String graph = call("GET", REC + "/graph?item=u1&direction=out", null).body;
    // The frequency 2 is the count paired by position with p1 in u1's out_clicks_counts_is.
    assertTrue(graph, graph.contains("{\"frequency\":2,\"_id\":\"u1->p1:out_clicks_ss\",\"_type\":\"edge\",\"_outV\":\"u1\",\"_inV\":\"p1\",\"_label\":\"out_clicks_ss\"}"));
    // p5 lies two steps from u1, through the "red shoes" query entity, so it is missing here and
    // is reached only once distance=2.
    assertTrue(graph, !graph.contains("p5"));
    assertTrue(call("GET", REC + "/graph?item=u1&distance=2", null).body.contains("\"_inV\":\"p5\""));
  }

  @Test
  public void recommendationStagesChangeTheSearchResults() throws Exception {
    call("POST", "/query-pipelines", "{\"id\":\"rec_plain\",\"stages\":[{\"type\":\"solr-query\"}]}");
    call("POST", "/query-pipelines", "{\"id\":\"rec_rec\",\"stages\":[{\"type\":\"recommendation\",\"numRecommendations\":1},{\"type\":\"solr-query\"}]}");
    call("POST", "/query-pipelines", "{\"id\":\"rec_user\",\"stages\":[{\"type\":\"user-recommendation\",\"aggrType\":\"user\",\"resultKey\":\"recs\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"recs\",\"boostingParam\":\"bq\"},{\"type\":\"solr-query\"}]}");
    call("POST", "/query-pipelines", "{\"id\":\"rec_rollup\",\"stages\":[{\"type\":\"sub-query\",\"collectionId\":\"rec_shop_signals_aggr\",\"key\":\"sig\","
        + "\"params\":[{\"key\":\"q\",\"value\":\"running\"},{\"key\":\"fq\",\"value\":\"type_s:click\"}]},"
        + "{\"type\":\"rollup-rec-aggregator\",\"key\":\"sig\",\"rollupField\":\"doc_id_s\",\"weightField\":\"weight_d\",\"resultKey\":\"rolled\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"rolled\",\"boostingParam\":\"bq\"},{\"type\":\"solr-query\"}]}");
    // The plain search ranks p3, whose title is only "shoes", first; each pipeline after it must
    // displace p3.
    assertEquals("p3", first("rec_plain"));
    // One recommendation for q=shoes boosts the top summed item, p1 at 6.5, above p3.
    assertEquals("p1", first("rec_rec"));
    // For u1 the user stage yields p5, its related item, under "recs", and advanced-boost turns
    // that into the bq parameter.
    assertEquals("p5", first("rec_user"));
    // The sub-query finds the click documents for "running shoes", which roll up by doc_id_s to p2
    // = 4.0 and p3 = 2.0, so p2 wins.
    assertEquals("p2", first("rec_rollup"));

    // a value left out of the rollup keeps the weights of the later values at their own positions
    assertEquals(200, call("POST", "/index-pipelines/_aggregation_default/collections/rec_shop_signals_aggr/index?commit=true",
        "[{\"id\":\"m1\",\"seen_s\":\"p1\",\"related_ss\":[\"p1\",\"p2\",\"p3\"],\"related_ds\":[5.0,1.0,4.0]}]").status);
    // The first rollup collects seen_s (p1) under "seen". The second rolls up related_ss with
    // related_ds but skips what "seen" holds, so p1 and its 5.0 drop while p2 keeps 1.0 and p3
    // keeps 4.0.
    call("POST", "/query-pipelines", "{\"id\":\"rec_unseen\",\"stages\":[{\"type\":\"sub-query\",\"collectionId\":\"rec_shop_signals_aggr\",\"key\":\"m\","
        + "\"params\":[{\"key\":\"q\",\"value\":\"id:m1\"}]},"
        + "{\"type\":\"rollup-rec-aggregator\",\"key\":\"m\",\"rollupField\":\"seen_s\",\"resultKey\":\"seen\"},"
        + "{\"type\":\"rollup-rec-aggregator\",\"key\":\"m\",\"rollupField\":\"related_ss\",\"weightField\":\"related_ds\",\"excludeResultsKey\":\"seen\",\"resultKey\":\"rolled\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"rolled\",\"boostingParam\":\"bq\"},{\"type\":\"solr-query\"}]}");
    // echoParams=all makes the answer repeat the bq that the boost stage set, ordered by weight:
    // p3^4.0 before p2^1.0.
    String echoed = call("GET", "/query-pipelines/rec_unseen/collections/rec_shop/select?q=shoes&echoParams=all&wt=json", null).body;
    assertTrue(echoed, echoed.contains("\"bq\":[\"id:p3^4.0\",\"id:p2^1.0\"]"));
  }

  @Test
  public void aUserWithoutSignalsGetsThePlainResults() throws Exception {
    call("POST", "/query-pipelines", "{\"id\":\"rec_nobody\",\"stages\":[{\"type\":\"user-recommendation\",\"aggrType\":\"user\",\"resultKey\":\"recs\"},"
        + "{\"type\":\"advanced-boost\",\"key\":\"recs\",\"boostingParam\":\"bq\"},{\"type\":\"solr-query\"}]}");
    // "nobody" has no entity documents, so the boost adds nothing and p3 stays first, as in
    // rec_plain.
    assertEquals("p3", first("rec_nobody", "nobody"));
  }

  /**
   * Searches as u1, the only user with entity documents.
   */
  private static String first(String pipeline) throws Exception {
    return first(pipeline, "u1");
  }

  private static String first(String pipeline, String user) throws Exception {
    // user_id carries the user for the user-recommendation stage; pipelines without that stage run
    // the same search.
    Map<?, ?> answer = call("GET", "/query-pipelines/" + pipeline + "/collections/rec_shop/select?q=shoes&defType=edismax&qf=title_txt&user_id=" + user + "&wt=json", null).json(Map.class);
    List<?> docs = (List<?>) ((Map<?, ?>) answer.get("response")).get("docs");
    // String.valueOf turns a missing id into "null" rather than throwing.
    return String.valueOf(((Map<?, ?>) docs.get(0)).get("id"));
  }
}
