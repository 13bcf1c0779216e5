/*
 * Collects streamed Solr documents into one DocumentResult per "doc_id_s" value and sums the
 * "weight_d" values of documents that share an id, keeping ids in the order they first arrive.
 * Solr calls streamSolrDocument once per hit, and after the query returns the caller reads the
 * accumulated map through getResults.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.ixsadex.apollo.common.recommendation.DocumentResult;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SolrAggregateCallback extends StreamingResponseCallback {
    private static final Logger LOG = LoggerFactory.getLogger(SolrAggregateCallback.class);
    /**
     * Keyed by the id string; LinkedHashMap keeps first-seen order, so equal weights keep arrival
     * order until a caller sorts.
     */
    private Map<Object, DocumentResult> aggregateDocs = new LinkedHashMap<Object, DocumentResult>();

    @Override
    public void streamSolrDocument(SolrDocument doc) {
        // The weight may arrive as a Number or as text; text that does not parse leaves weight
        // null, and the document is then skipped.
        Object w = doc.getFieldValue("weight_d");
        Float weight = null;
        String docId = null;
        if (w != null) {
            if (w instanceof Number) {
                weight = ((Number) w).floatValue();
            } else {
                // could be a String
                try {
                    weight = Float.parseFloat(String.valueOf(w));
                } catch (Exception ex) {
                    LOG.warn("-invalid weight " + w);
                }
            }
        }
        if (doc.containsKey("doc_id_s")) {
            docId = doc.getFieldValue("doc_id_s").toString();
        }

        if (docId != null && weight != null) {
            // Example: two hits for id "a" with weights 2.0 and 3.5 leave one entry for "a" with
            // weight 5.5.
            if (!aggregateDocs.containsKey(docId)) {
                DocumentResult docResult = new DocumentResult(docId, (double) weight);
                aggregateDocs.put(docId, docResult);
            } else { // docId is present, increment the weight
                DocumentResult value = aggregateDocs.get(docId);
                double valueWeight = value.getWeight();
                value.setWeight(weight + valueWeight);
            }
        } else {
            LOG.debug("Could not find the fields 'weight_d' or 'doc_id_s' " +
                    "in the Solr document for 'itemsForQuery' recommendation");
        }

    }

    /**
     * The hit count, start and max score are ignored; results come only from the streamed
     * documents.
     */
    @Override
    public void streamDocListInfo(long numFound, long start, Float maxScore) {
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect this callback's state.
     */
    public Map<Object, DocumentResult> getResults() {
        return aggregateDocs;
    }
}
