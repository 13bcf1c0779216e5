/*
 * Helpers for building Solr ID queries and handling Solr results. generateIDQuery joins IDs into a
 * parenthesised OR query, and getElementsFromQuery splits such a query back into IDs.
 * sortResultsByID puts returned results into the order of the requested IDs, first merging
 * aggregation-collection results through MergeUtils, and getDocIdTitleList looks up titles for IDs
 * against the base collection. The remaining methods copy lists, flatten parameters, build
 * collection URLs and read the response status.
 */
package com.ixsadex.apollo.service.recommendation.utils;

import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SolrUtils.class);

    public static final String OR_OPERATOR = "OR";
    /**
     * Trails each clause in generateIDQuery and is the text stripped from the end of the built
     * query.
     */
    public static final String OR_OPERATOR_SUFFIX = " " + OR_OPERATOR;

    private SolrUtils(){
    }

    /**
     * Does nothing when either list is null.
     */
    public static void addAllToResultList(List<SolrResult> targetList, List<SolrResult> sourceList) {
        if (null != targetList && null != sourceList) {
            targetList.addAll(sourceList);
        }
    }

    /**
     * Each parameter name maps to all its values in order, wrapped by Arrays.asList, so the lists
     * are fixed-size and cannot be added to.
     */
    public static Map<String, List<String>> convertSolrParamsToMultiMapList(ModifiableSolrParams solrParams) {
        Map<String, List<String>> solrParamsList = new HashMap<>();

        for (String paramName : solrParams.getParameterNames()) {
            solrParamsList.put(paramName, Arrays.asList(solrParams.getParams(paramName)));
        }

        return solrParamsList;
    }

    /**
     * Generate a Solr compatible query string from a list of elements. This query consists of a
     * set element and the corresponding ID type of those elements.
     *
     * @param queryElements List of elements for which the query needs to be generated
     * @param elementType   Type of the elements; query elements are converted to their query UUID
     * @param idType        The field name of the respective elements
     * @return Query that can directly be used to query the collection
     */
    public static String generateIDQuery(List<String> queryElements, String elementType, String idType) {
        String idPrefix = idType + ":";
        String generatedQuery = "";
        StringBuffer buffer = new StringBuffer();
        int numElements = queryElements.size();

        // For IDs a and b with idType id, the buffer becomes "(id:a OR id:b OR ". Trimming drops
        // the last space, and the trailing " OR" is swapped for ")", giving "(id:a OR id:b)". One
        // ID gives "id:a" without parentheses, and an empty list gives an empty string.
        if (numElements > 1) {
            buffer.append("(");

            for (int i = 0; i < numElements; i++) {
                String element = queryElements.get(i);
                // Only the literal type "query" converts elements to their query UUIDs; any other
                // type uses them as given.
                if (elementType.equals("query")) {
                    element = QueryUtils.getQueryUUID(element);
                }
                buffer.append(idPrefix + element + OR_OPERATOR_SUFFIX + " ");
            }

            generatedQuery = buffer.toString().trim();

            if (generatedQuery.endsWith(OR_OPERATOR_SUFFIX)) {
                generatedQuery = generatedQuery.substring(0, generatedQuery.length() - OR_OPERATOR_SUFFIX.length()) + ")";
            }
        } else if (numElements == 1) {
            String element = queryElements.get(0);
            if (elementType.equals("query")) {
                element = QueryUtils.getQueryUUID(element);
            }
            generatedQuery = idPrefix + element;
        }

        return generatedQuery;
    }

    /**
     * Reverses generateIDQuery: "(id:a OR id:b)" gives [a, b] and "id:a" gives [a]. A query
     * without the prefix is returned whole as one element, and null or empty gives an empty list.
     * Query-type IDs come back as UUIDs, not the original queries.
     */
    public static List<String> getElementsFromQuery(String query, String idType) {
        List<String> queryElements = new ArrayList<>();
        String idPrefix = idType + ":";

        if (null != query && !query.equals("")) {
            if (query.startsWith("(") && query.endsWith(")")) {
                query = query.substring(1, query.length() - 1);

                String[] elements = query.split(OR_OPERATOR);
                for (String element : elements) {
                    // Splitting leaves the spaces around each clause, which must be trimmed before
                    // the prefix check can match.
                    element = element.trim();
                    if (element.startsWith(idPrefix)) {
                        element = element.substring(idPrefix.length());
                    }
                    queryElements.add(element);
                }
            } else if (query.startsWith(idPrefix)) {
                query = query.substring(idPrefix.length());
                queryElements.add(query);
            } else {
                queryElements.add(query);
            }
        }

        return queryElements;
    }

    /**
     * Titles come back in the order of docIds, one per ID, with "Unknown Title" for any ID the
     * lookup did not return; any RESTError from the lookup propagates.
     */
    public static List<String> getDocIdTitleList(SolrSearch solrSearch, String collection, List<String> docIds) throws RESTError {
        List<String> titles = new ArrayList<>();

        // Titles are looked up in the base collection, so the aggregation suffix is removed from
        // the collection name first.
        if (collection.endsWith(SignalConstants.SIGNAL_AGGREGATION_SUFFIX)) {
            collection = collection.substring(0, collection.length() - SignalConstants.SIGNAL_AGGREGATION_SUFFIX.length());
        }

        Map<String, String> docIdTitleMap = solrSearch.getIdTitleMap(collection, docIds);

        for (String docId : docIds) {
            String title = "Unknown Title";

            if (docIdTitleMap.containsKey(docId)) {
                title = docIdTitleMap.get(docId);
            }

            titles.add(title);
        }

        return titles;
    }

    public static String getSolrCollectionURL(SearchClusterComponent searchClusterComponent, String collection) {
        // Yields the client's base URI, then the collection, then a slash; getSolrQueryURL appends
        // "query?q=" for callers to add the query text.
        return searchClusterComponent.getSolrClientForCollection(collection).getBaseUri() + "/" + collection + "/";
    }

    public static String getSolrQueryURL(SearchClusterComponent searchClusterComponent, String collection) {
        return getSolrCollectionURL(searchClusterComponent, collection) + "query?q=";
    }

    public static boolean parseSolrResponseStatus(QueryResponse queryResponse){
        // True only when the response header status is 0.
        return ((int) queryResponse.getResponseHeader().get("status") == 0) ? true : false;
    }

    /**
     * Returns only results whose ID was requested, in the order of requestedIDs; for example,
     * requested [c, a, b] with results for a and c yields [c, a]. A null or empty result list
     * gives an empty list.
     */
    public static List<SolrResult> sortResultsByID(String collection, List<SolrResult> resultList, List<String> requestedIDs, String idType) {
        List<SolrResult> sortedResults = new ArrayList<>();
        SolrResult[] sortedResultArray = new SolrResult[requestedIDs.size()];
        LinkedHashMap<String, Integer> requestedIDMap = new LinkedHashMap<>();

        if (null != resultList && resultList.size() > 0) {
            for (int i = 0; i < requestedIDs.size(); i++) {
                // If an ID is requested twice, only its last position is kept, so its earlier slot
                // stays empty.
                requestedIDMap.put(requestedIDs.get(i), i);
            }

            // Results from aggregation collections are merged by entity_id_s first, so each entity
            // value fills at most one slot.
            if (collection.endsWith(SignalConstants.SIGNAL_AGGREGATION_SUFFIX)) {
                resultList = MergeUtils.mergeResults(resultList, "entity_id_s");
            }
            for (SolrResult solrResult : resultList) {
                String id = (String) solrResult.getFieldValue(idType);

                if (null != id && !id.equals("")) {
                    if (requestedIDMap.containsKey(id)) {
                        int originalPosition = requestedIDMap.get(id);
                        // Two results with the same ID share a slot, and the later one replaces
                        // the earlier.
                        sortedResultArray[originalPosition] = solrResult;
                    } else {
                        LOG.warn("Unknown ID when sorting results: " + id);
                    }
                }
            }

            // Slots of IDs that got no result stay null and are skipped here, which closes the
            // gaps in the output.
            for (int i = 0; i < sortedResultArray.length; i++) {
                SolrResult solrResult = sortedResultArray[i];
                if (solrResult != null) {
                    sortedResults.add(solrResult);
                }
            }
        }

        return sortedResults;
    }
}
