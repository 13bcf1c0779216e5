/*
 * Calls helpers of the recommendation service directly, with no Solr server: shingle extraction
 * and ordering, per-document summing in SolrAggregateCallback, query ordering and reciprocal
 * ranks, and the JSON form of a response.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.recommendation.CompareQueryResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.service.recommendation.utils.RankingUtils;
import com.ixsadex.apollo.service.recommendation.utils.ShingleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrDocument;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

/**
 * The rules recommendations rest on: shingling of queries, merging and ranking of weighted results.
 */
public class RecommendationRulesTest {

  @Test
  public void queriesAreShingledAndShinglesRankedByWeight() {
    Map<String, Float> shingles = new HashMap<>();
    // Each call adds its query's single words and word pairs, lowercased and without punctuation
    // or extra spaces, at the query's weight; shoes comes from both queries, 2 + 1 = 3, so it
    // sorts first, then the weight-2 shingles, then the weight-1 ones.
    ShingleUtils.extractShingles(shingles, "Red  Shoes!", 2f);
    ShingleUtils.extractShingles(shingles, "running shoes", 1f);
    assertEquals(Arrays.asList("shoes", "red", "red shoes", "running", "running shoes"),
        new ArrayList<>(ShingleUtils.sortShinglesByWeight(shingles).keySet()));
    assertEquals(3f, shingles.get("shoes"), 0f);
  }

  @Test
  public void signalsOfOneDocumentAreSummed() {
    SolrAggregateCallback callback = new SolrAggregateCallback();
    // Weights add per doc_id_s, the string "2.0" counted like a number: p1 gets 1.5 + 2.0 = 3.5;
    // p3, with no weight_d, yields no result.
    callback.streamSolrDocument(doc("p1", 1.5));
    callback.streamSolrDocument(doc("p2", 2.0));
    callback.streamSolrDocument(doc("p1", "2.0"));
    callback.streamSolrDocument(doc("p3", null));
    assertEquals(2, callback.getResults().size());
    assertEquals(3.5, callback.getResults().get("p1").getWeight(), 0);
  }

  @Test
  public void queriesRankByWeightAndItemsByReciprocalRank() {
    List<QueryResult> queries = new ArrayList<>(Arrays.asList(new QueryResult("a", 1f), new QueryResult("b", 4f)));
    // Higher weight first: b (4) before a (1).
    Collections.sort(queries, new CompareQueryResult());
    assertEquals("b", queries.get(0).getQuery());
    // Reciprocal ranks come back as whole numbers scaled to 100, so a third gives 33.
    assertEquals(50, RankingUtils.getReciprocalRank(2));
    assertEquals(33, RankingUtils.getReciprocalRank(3));
  }

  @Test
  public void answersReadBackThroughJson() throws Exception {
    ObjectMapper mapper = ObjectMapperFactory.create();
    // Null parts of the response are left out of the JSON; only items is written.
    String json = mapper.writeValueAsString(new RecommendationResponse<>(null, Arrays.asList(new DocumentResult("p1", 2.5)), null));
    assertEquals("{\"items\":[{\"docId\":\"p1\",\"weight\":2.5}]}", json);
    // The TypeReference keeps the element type, so items read back as DocumentResult.
    RecommendationResponse<DocumentResult> read = mapper.readValue(json, new TypeReference<RecommendationResponse<DocumentResult>>() {});
    assertEquals("p1", read.getItems().get(0).getDocId());
  }

  private static SolrDocument doc(String docId, Object weight) {
    SolrDocument doc = new SolrDocument();
    doc.setField("doc_id_s", docId);
    // A null weight leaves the field out entirely.
    if (weight != null) {
      doc.setField("weight_d", weight);
    }
    return doc;
  }
}
