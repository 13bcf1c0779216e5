/*
 * Answers recommendation and lookup requests against Solr collections reached through
 * SearchClusterComponent. getItemsFromSolr queries a signal-aggregation collection, sums weights
 * per document through SolrAggregateCallback, ranks the documents and trims the list to the
 * requested row count. getQueriesFromSolr goes the other way: for one doc id it gathers the
 * queries that led to it and sums their weights per query text. getItemsForItem chains the two by
 * turning those queries into weighted shingles, ORing the top shingles into a new query on the
 * same params, and passing that to getItemsFromSolr. getDocsByID and getIdTitleMap fetch documents
 * by id through getSolrResults, and Solr client failures surface as RESTError with status 500.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.CompareDocumentResult;
import com.ixsadex.apollo.common.recommendation.CompareQueryResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationDebugQuery;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.utils.ShingleUtils;
import com.ixsadex.apollo.service.recommendation.utils.SolrUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
    public class SolrSearch {
    private static final Logger LOG = LoggerFactory.getLogger(SolrSearch.class);
    /**
     * Sentinel for "no limit"; getSolrResults replaces it with MAX_ROWS, so an unlimited request
     * still returns at most 10000 documents.
     */
    public static final int UNLIMITED_ROWS = -1;
    public static final int MAX_ROWS = 10000;
    private final RecommendationConfig recommendationConfig;
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public SolrSearch(RecommendationConfig recommendationConfig, SearchClusterComponent searchClusterComponent) throws Exception {
        this.recommendationConfig = recommendationConfig;
        this.searchClusterComponent = searchClusterComponent;
    }

    /**
     * An empty id list returns an empty list without querying Solr.
     */
    public List<SolrResult> getDocsByID(String collection, List<String>ids, String elementType) throws RESTError {
        List<SolrResult> results = new ArrayList<SolrResult>();
        // Defaults to entity ids; doc ids are used only for "docId" lookups outside a collection
        // ending in the signal-aggregation suffix.
        String idType = "entity_id_s";
        if (ids.size() > 0) {
            if ((elementType.equals("docId")) && !(collection.endsWith(SignalConstants.SIGNAL_AGGREGATION_SUFFIX))) {
                idType = "doc_id_s";
            }
            String query = SolrUtils.generateIDQuery(ids, elementType, idType);
            results = getSolrResults(collection, query, UNLIMITED_ROWS);
            // For "query" lookups the id list is replaced by the elements read back out of the
            // generated query, so the ordering below uses those values.
            if ((null != elementType) && (elementType.equals("query"))) {
                ids = SolrUtils.getElementsFromQuery(query, idType);
            }
            // Reorders the Solr hits to follow the order of the ids.
            results = SolrUtils.sortResultsByID(collection, results, ids, idType);
        }
        return results;
    }

    public List<SolrResult> getSolrResults(String collection, String query, int maxRows) throws RESTError {
        SolrDocumentCallback solrDocumentCallback = new SolrDocumentCallback();
        ModifiableSolrParams solrParams = new ModifiableSolrParams();
        solrParams.add("q", query);
        // Example: -1 becomes rows=10000; any other value, including 0, is sent as given.
        if (maxRows == UNLIMITED_ROWS)
            maxRows = MAX_ROWS;
        solrParams.add("rows", Integer.toString(maxRows));
        try {
            LOG.debug("Querying Solr with parameters " + solrParams.toString());
            // Documents are gathered by the streaming callback rather than read from a
            // QueryResponse.
            searchClusterComponent.getSolrServer(collection).queryAndStreamResponse(solrParams, solrDocumentCallback);
        } catch (SolrServerException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }

        return solrDocumentCallback.getResults();
    }

    public RecommendationResponse<DocumentResult> getItemsFromSolr(RecommenderQueryParams queryParams) throws RESTError {
        SolrAggregateCallback solrAggregateCallback = new SolrAggregateCallback();
        ResponseHeader responseHeader = new ResponseHeader();
        String query = queryParams.getQuery();
        // Queries without a wildcard are reduced to canonical form; wildcard queries only get
        // cleanup so the "*" survives.
        if (!query.contains("*")) {
            query = QueryUtils.getCanonicalForm(query);
        } else {
            query = QueryUtils.cleanup(query, true, false);
        }
        // "add" appends to any values already present for a key in the configured params, while
        // "set" for rows replaces them.
        ModifiableSolrParams solrParams = recommendationConfig.getSolrParams();
        String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
        solrParams.add("collection", solrSignalCollection);
        solrParams.add("q", query);
        solrParams.add("fl", "id");
        solrParams.add("fl",getRollupFieldName());
        solrParams.add("fl",getRollupWeightFieldName());
        // aggrRows bounds how many signal documents are fetched and summed; getRows below bounds
        // how many summed items are returned.
        solrParams.set("rows", queryParams.getAggrRows());
        // Restricts hits to one aggregation type; caller filter queries are added as extra fq
        // values.
        solrParams.add("fq", "aggr_type_s:" + queryParams.getAggrType());

        List<String> filterQueries = queryParams.getFilterQueries();
        if (filterQueries != null && !filterQueries.isEmpty()) {
            for(String filterQuery : filterQueries) {
                solrParams.add("fq", filterQuery);
            }
        }
        QueryResponse solrResponse;
        try {
            LOG.debug("Querying Solr with parameters " + solrParams.toString());
            // The response is kept only for its elapsed time in the debug block.
            solrResponse = searchClusterComponent.getSolrServer(solrSignalCollection).queryAndStreamResponse(solrParams, solrAggregateCallback);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                    e);
        }
        RecommendationResponse<DocumentResult> response = new RecommendationResponse<DocumentResult>();
        responseHeader.setQueryParams(queryParams);
        response.setResponseHeader(responseHeader);

        Map<Object, DocumentResult> documentResults = solrAggregateCallback.getResults();
        // The map values are copied into a list so they can be sorted.
        List<DocumentResult> weightedDocsList = new ArrayList<DocumentResult>(documentResults.values());
        // Summed weights rank the items, highest first, before they are cut to rows.
        Collections.sort(weightedDocsList, new CompareDocumentResult());
        int size = weightedDocsList.size();
        int rows = queryParams.getRows();
        // Example: with 7 summed items, rows 10 returns all 7 and rows 5 returns the first 5; rows
        // equal to the size also returns every item.
        if ( rows > size) {
            response.setDocResults(weightedDocsList);
        } else {
            // subList is a view backed by the sorted list, not a separate copy.
            response.setDocResults(weightedDocsList.subList(0, rows));
        }
        LOG.debug("Recommendation Response is " + response.toString());
        // Debug output adds the Solr query time and the params flattened into a multimap list.
        if (queryParams.isDebug()) {
            RecommendationDebugQuery debugInfo = new RecommendationDebugQuery();
            debugInfo.setQueryTime(solrResponse.getElapsedTime());
            debugInfo.setSolrParams(SolrUtils.convertSolrParamsToMultiMapList(solrParams));
            response.setDebugInfo(debugInfo);
        }

        return response;
    }

    public RecommendationResponse<DocumentResult> getItemsForItem(RecommenderQueryParams queryParams) throws RESTError {
        // One map accumulates shingle weights across every related query.
        Map<String, Float> shingles = new HashMap<>();
        StringBuffer solrQuery = new StringBuffer();
        int shinglesCount = 0;

        // First finds the queries that led to this item's doc id, already weighted and sorted.
        RecommendationResponse<QueryResult> termsResponse = getQueriesFromSolr(queryParams);
        List<QueryResult> terms = termsResponse.getItems();
        for (QueryResult term : terms) {
            String query = term.getQuery();
            ShingleUtils.extractShingles(shingles, query, term.getWeight());
        }
        // Iteration over this map follows the weight order, so the first keys taken are the
        // highest-weighted shingles.
        Map<String, Float> sortedShingles = ShingleUtils.sortShinglesByWeight(shingles);
        LOG.debug("Sorted shingles are " + sortedShingles.toString());
        Iterator it = sortedShingles.keySet().iterator();
        // The limit is compared with !=, so a limit of 0 yields an empty query and a negative
        // limit never matches, which uses every shingle.
        int shinglesLimit = queryParams.getShinglesLimit();

        // for the first item, do not append OR
        if (it.hasNext() && shinglesCount != shinglesLimit) {
            solrQuery.append((String) it.next());
            shinglesCount++;
        }

        // Example: shingles "red", "red shoe", "shoe" with limit 2 build "red OR red shoe".
        while (it.hasNext() && shinglesCount != shinglesLimit) {
            solrQuery.append(" OR ");
            solrQuery.append((String) it.next());
            shinglesCount++;
        }

        // Overwrites the query on the caller's params object before reusing it for the item
        // search.
        queryParams.setQuery(solrQuery.toString());
        return getItemsFromSolr(queryParams);
}



    public RecommendationResponse<QueryResult> getQueriesFromSolr(RecommenderQueryParams queryParams) throws RESTError {
        LinkedHashMap<String, QueryResult> weightedQueriesMap = new LinkedHashMap<String, QueryResult>();
        ResponseHeader responseHeader = new ResponseHeader();

        ModifiableSolrParams params = new ModifiableSolrParams();
        // Escaping makes characters in the doc id match literally instead of being read as query
        // syntax.
        params.add("q", "doc_id_s:" + ClientUtils.escapeQueryChars(queryParams.getDocId()));
        params.add("fl", "query_s");
        params.add("fl", "id");
        params.add("fl", "weight_d");
        params.add("sort", "weight_d desc");

        String solrSignalCollection = recommendationConfig.getSolrSignalAggrCollection(queryParams.getCollection());
        params.add("collection", solrSignalCollection);
        params.add("fq", "aggr_type_s:" + queryParams.getAggrType());

        // Rows caps the documents fetched before duplicate query texts are merged, so fewer
        // results than rows may come back.
        params.set("rows", queryParams.getRows());

        QueryRequest queryRequest = new QueryRequest(params);
        final QueryResponse queryResponse;
        try {
            SolrClient solrServer = searchClusterComponent.getSolrServer(solrSignalCollection);
            LOG.info("Querying Solr with parameters " + params.toString());
            // A plain request rather than streaming, so the full result list is available after
            // the status check.
            queryResponse = queryRequest.process(solrServer);
        } catch (SolrServerException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                    e);
        } catch (MalformedURLException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);

        }
        // A failed response status becomes a 400 RESTError instead of an empty result.
        if (SolrUtils.parseSolrResponseStatus(queryResponse)) {
            SolrDocumentList docs = queryResponse.getResults();

            for (SolrDocument doc : docs) {
                String query = doc.getFieldValue("query_s").toString();
                Object id = doc.getFieldValue("id");
                Object w = doc.getFieldValue("weight_d");
                Float weight = null;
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
                // Documents lacking an id or a usable weight are skipped, not counted as zero.
                if ((id != null) && (weight != null)) {

                    QueryResult weightedQuery = new QueryResult(query, weight);
                    // Repeated query text sums weights; example: "shoes" at 1.5 and at 2.0 become
                    // one result at 3.5.
                    if (!weightedQueriesMap.containsKey(query)) {
                        weightedQueriesMap.put(query, weightedQuery);
                    } else {
                        QueryResult oldWeight = weightedQueriesMap.get(query);
                        float newWeight = weight + oldWeight.getWeight();
                        oldWeight.setWeight(newWeight);
                    }
                } else {
                    LOG.debug("Could not find the fields weight_d or id " +
                            "in the Solr document for 'queriesForItem' recommendation ");
                }

            }
        } else {
            throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.InvalidRequest,
                    "Invalid Request to Solr");
        }
        List<QueryResult> weightedQueriesList = new ArrayList<QueryResult>(weightedQueriesMap.values());

        responseHeader.setQueryParams(queryParams);
        // Sorts again because merged weights can change the order Solr returned.
        Collections.sort(weightedQueriesList, new CompareQueryResult());
        return new RecommendationResponse<QueryResult>(responseHeader, weightedQueriesList, null);
    }

    /**
     * Reads the configured field name through get() at each call rather than caching it.
     */
    private String getRollupFieldName() {
        return this.recommendationConfig.getRollupFieldName().get();
    }

    private String getRollupWeightFieldName() {
        return this.recommendationConfig.getRollupWeightFieldName().get();
    }

    /**
     * Null or empty ids give an empty map; only hits carrying both "title_s" and "doc_id_s" are
     * mapped, and a repeated id keeps the last title seen.
     */
    public
    Map<String, String> getIdTitleMap(String collection, List<String> ids) throws RESTError {
        Map<String, String> idTitleMap = new HashMap<String, String>();
        String idType = "doc_id_s";
        if ((null != ids) && (ids.size() > 0)) {
            List<SolrResult> results = getDocsByID(collection, ids, "docId");
            for (SolrResult solrResult : results) {
                if (solrResult.containsKey("title_s")) {
                    String title = (String) solrResult.getFieldValue("title_s");
                    if (solrResult.containsKey(idType)) {
                        String id = (String) solrResult.getFieldValue(idType);
                        idTitleMap.put(id, title);
                    }
                }
            }
        }

        return idTitleMap;
    }

}
