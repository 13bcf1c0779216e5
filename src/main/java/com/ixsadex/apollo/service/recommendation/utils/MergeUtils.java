/*
 * Collapses Solr results that share a value in a grouping field into one result each. mergeResults
 * first calls getGroupedResults to bucket results by that field in first-seen order. It then folds
 * every field of a multi-member bucket into one map: entity-frequency fields are accumulated
 * through EntityFrequency, and plain values from later results overwrite earlier ones.
 * getMergedResult turns that map into a new SolrResult, sorting accumulated frequency maps by
 * frequency, while single-member buckets pass through unchanged.
 */
package com.ixsadex.apollo.service.recommendation.utils;

import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MergeUtils {

    private MergeUtils() {
    }

    /**
     * When the input is null or has fewer than two results, the input list itself is returned
     * rather than a new list, so callers can get null back. Output order follows the first
     * appearance of each grouping value; for example, results with values A, B, A yield [merge of
     * both A results, B].
     */
    public static List<SolrResult> mergeResults(List<SolrResult> resultList, String groupingField) {
        List<SolrResult> mergedResults = new ArrayList<>();

        if (null != resultList && resultList.size() > 1) {
            Map<String, List<SolrResult>> groupedResults = getGroupedResults(resultList, groupingField);

            for (Map.Entry<String, List<SolrResult>> entry : groupedResults.entrySet()) {
                List<SolrResult> individualResultsList = entry.getValue();

                if (individualResultsList.size() > 1) {
                    //Group all individual SolrResult into a combined Map
                    Map<String, Object> mergedResultDocument = new HashMap<>();

                    for (int i = 0; i < individualResultsList.size(); i++) {
                        SolrResult individualResult = individualResultsList.get(i);
                        Map<String, Object> individualResultDocument = individualResult.getFields();

                        // Results are visited in list order, so for a plain field present in
                        // several results of a group the value from the last result wins.
                        for (Map.Entry<String, Object> fieldEntry : individualResultDocument.entrySet()) {
                            String fieldName = fieldEntry.getKey().toString();
                            List<EntityFrequency> entityFrequencies = EntityFrequency.getEntityFrequencies(individualResultDocument, fieldName);

                            // Entity-frequency fields are accumulated into the merged map instead
                            // of being overwritten, and fields ending in _counts_is that yield no
                            // frequencies are left out of the merged result.
                            if (!entityFrequencies.isEmpty()) {
                                // EntityFrequency fields
                                EntityFrequency.updateEntityFrequencies(mergedResultDocument, fieldName, entityFrequencies);
                            } else if (!fieldName.endsWith("_counts_is")) {
                                // Regular fields
                                Object fieldValue = fieldEntry.getValue();
                                // Only the first element's type decides whether the whole list is
                                // treated as entity frequencies.
                                if (fieldValue instanceof List && !((List) fieldValue).isEmpty()
                                        && ((List) fieldValue).get(0) instanceof EntityFrequency) {
                                    entityFrequencies = (List<EntityFrequency>) fieldValue;
                                    EntityFrequency.updateEntityFrequencies(mergedResultDocument, fieldName, entityFrequencies);
                                } else {
                                    mergedResultDocument.put(fieldName, fieldValue);
                                }
                            }
                        }
                    }

                    //Add the combined Map to a SolrResult
                    SolrResult mergedResult = getMergedResult(mergedResultDocument);
                    mergedResults.add(mergedResult);
                } else {
                    // A group of one is reused as is, so it keeps all its fields, including any
                    // _counts_is ones.
                    mergedResults.add(individualResultsList.get(0));
                }
            }
        } else {
            mergedResults = resultList;
        }

        return mergedResults;
    }

    /**
     * Builds a fresh map: each Map-typed value is cast to a map of EntityFrequency by string key,
     * turned into a list ordered by EntityFrequency.FREQUENCY_ORDER and stored under the same
     * field name; every other value is copied unchanged.
     */
    public static SolrResult getMergedResult(Map<String, Object> mergedResultFields) {
        Map<String, Object> mergedResult = new HashMap<>();

        for (Map.Entry<String, Object> fieldEntry : mergedResultFields.entrySet()) {
            String fieldName = fieldEntry.getKey().toString();
            Object fieldValue = fieldEntry.getValue();

            if (fieldValue instanceof Map) {
                Map<String, EntityFrequency> entityFrequenciesMap = (Map<String, EntityFrequency>) fieldValue;

                List<EntityFrequency> sortedEntityFrequencies = EntityFrequency
                        .getSortedListFromMap(entityFrequenciesMap, EntityFrequency.FREQUENCY_ORDER);

                EntityFrequency.storeEntityFrequencies(mergedResult, fieldName, sortedEntityFrequencies);
            } else {
                //Combine all Strings and Integers from individual SolrResult into a single Map
                mergedResult.put(fieldName, fieldValue);
            }
        }

        return new SolrResult(mergedResult);
    }

    /**
     * Method to group SolrResults based on a field name and returns a LinkedHashMap.
     *
     * @param resultList    List of SolrResult objects that needs to be grouped
     * @param groupingField Field value based on which the List of SolrResult object needs to be grouped
     * @return Map of SolrResult grouped by a field
     */
    public static Map<String, List<SolrResult>> getGroupedResults(List<SolrResult> resultList, String groupingField) {
        // Use LinkedHashMap to maintain the ordering of results
        Map<String, List<SolrResult>> groupedResults = new LinkedHashMap<>();

        for (SolrResult solrResult : resultList) {
            // The grouping value is cast to String, so a non-String value throws
            // ClassCastException, and a null value puts those results together under a null key,
            // which LinkedHashMap allows.
            String groupingFieldValue = (String) solrResult.getFieldValue(groupingField);
            List<SolrResult> individualResultsList = new ArrayList<>();

            // The list already stored in the map is appended to directly, so each group holds its
            // results in input order.
            if (groupedResults.containsKey(groupingFieldValue)) {
                individualResultsList = groupedResults.get(groupingFieldValue);
                individualResultsList.add(solrResult);
            } else {
                individualResultsList.add(solrResult);
                groupedResults.put(groupingFieldValue, individualResultsList);
            }
        }

        return groupedResults;
    }
}
