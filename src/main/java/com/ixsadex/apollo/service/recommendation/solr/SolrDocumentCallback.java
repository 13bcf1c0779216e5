/*
 * Turns a streamed Solr answer into a list of SolrResult, one per document in the order SolrJ
 * delivers them; getResults hands out that same list, not a copy, and nothing synchronizes it.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.ixsadex.apollo.common.recommendation.SolrResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;

/**
 * Collects the streamed documents, in Solr's order, as results.
 */
class SolrDocumentCallback extends StreamingResponseCallback {

  private final List<SolrResult> results = new ArrayList<>();

  @Override
  public void streamSolrDocument(SolrDocument doc) {
    // The LinkedHashMap keeps the document's field order in each result.
    Map<String, Object> fields = new LinkedHashMap<>();
    for (Map.Entry<String, Object> field : doc) {
      fields.put(field.getKey(), field.getValue());
    }
    results.add(new SolrResult(fields));
  }

  /**
   * Number found, start and max score are dropped.
   */
  @Override
  public void streamDocListInfo(long numFound, long start, Float maxScore) {
  }

  public List<SolrResult> getResults() {
    return results;
  }
}
