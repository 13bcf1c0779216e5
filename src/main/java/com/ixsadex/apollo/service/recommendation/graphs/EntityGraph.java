/*
 * Works out which entities relate to a seed document from aggregated signal documents in Solr.
 * getRelationsMap follows each source field of the seed to the documents of its values through
 * getLinkedEntityResults. It then counts target-field values over the seed and those documents
 * through RankingUtils, sorts them by frequency and drops entities already seen, such as the seed
 * and its own source values. getGraph follows the edge fields instead, hop by hop, and records
 * what it finds in a TinkerGraph, with getVertex and addEdge creating each vertex and edge once.
 * No state is kept between calls.
 */
package com.ixsadex.apollo.service.recommendation.graphs;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.SolrEdge;
import com.ixsadex.apollo.service.aggregation.em.utils.GraphUtils;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.service.recommendation.utils.RankingUtils;
import com.ixsadex.apollo.service.recommendation.utils.SolrUtils;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityGraph {

    private static final boolean DEBUG = true;

    /**
     * Maps the field name to the entity type used for the lookup: "query" when the name contains
     * "queries" (case-sensitive and checked first), "docId" when it contains docid in any case,
     * otherwise "unknown".
     */
    public static List<SolrResult> getLinkedEntityResults(String sourceField, List<String> sourceEntities, String collection, SolrSearch solrSearch) throws RESTError {
        List<SolrResult> linkedEntityResults = new ArrayList<>();

        String entityType = "unknown";
        if(sourceField.contains("queries"))
        {
            entityType = "query";
        }
        else if(sourceField.toLowerCase().contains("docId".toLowerCase()))
        {
            entityType = "docId";
        }
        System.out.println("Source Field: " + sourceField + " - " + sourceEntities);
        List<SolrResult> resultList = solrSearch.getDocsByID(collection, sourceEntities, entityType);
        SolrUtils.addAllToResultList(linkedEntityResults, resultList);

        return linkedEntityResults;
    }

    public Map<String, List<EntityFrequency>> getRelationsMap (String seedItem, SolrResult seedResult, String collection, SolrSearch solrSearch) throws  RESTError {

        // Returned empty when the seed is null, lacks entity_type_s or has an empty type.
        Map<String, List<EntityFrequency>> relationsMap = new HashMap<>();
        List<String> seenEntities = new ArrayList<>();
        List<SolrResult> linkedEntityResults = new ArrayList<>();

        if(null != seedResult) {
            // The seed goes in first, so it has index 0 when RankingUtils receives each document's
            // position.
            linkedEntityResults.add(seedResult);
            seenEntities.add(seedItem);

            if(seedResult.containsKey("entity_type_s")) {
                String seedResultType = (String) seedResult.getFieldValue("entity_type_s");
                if(null != seedResultType && !seedResultType.equals("")) {
                    if(seedResultType.equals("doc_id_s") && seedResult.containsKey("url_s")) {
                        // Explicitly add the original value of URL to the list of things to ignore. We ignore this value from the recommendations lists anyway
                        String originalURL = (String) seedResult.getFieldValue("url_s");
                        if(null != originalURL && !originalURL.equals("")) {
                            seenEntities.add(originalURL);
                        }
                    }
                    Set<String> sourceFields = FieldUtils.getSourceFieldNames(seedResultType);
                    for (String sourceField : sourceFields) {
                        if (seedResult.containsKey(sourceField)) {
                            List<String> sourceEntities = (List<String>) seedResult.getFieldValue(sourceField);
                            if (!sourceField.startsWith("co_occurring_"))  // ignore co-occurring fields, ignore previously seen source entities, since we don't want to include these as recommendations anyways
                            {
                               seenEntities.addAll(sourceEntities);
                            }
                            // Co-occurring fields are still followed for lookups; they only stay
                            // out of the seen list, so their values can still be recommended.
                            List<SolrResult> resultList = getLinkedEntityResults(sourceField, sourceEntities, collection, solrSearch);
                            SolrUtils.addAllToResultList(linkedEntityResults, resultList);
                        }
                    }
                    // Iterate through items and update the relations map
                    if (null != linkedEntityResults && linkedEntityResults.size() > 0) {
                        relationsMap = getMergedResultEntities(linkedEntityResults, seenEntities, seedResultType);
                    }
                }
            }
        }

        return relationsMap;
    }

    private Map<String, List<EntityFrequency>> getMergedResultEntities(List<SolrResult> linkedEntityResults, List<String> seenEntities, String seedResultType) {
        Map<String, List<EntityFrequency>> recommendationsMap = new HashMap<>();

        if (null != linkedEntityResults && !linkedEntityResults.isEmpty()) {

           // Every target field of the seed's type gets an entry up front, so each one appears in
           // the result, with an empty list when no document holds it.
           Map<String, LinkedHashMap<String, EntityFrequency>> targetResultsMap = new HashMap<>();
           Set<String> targetFields = FieldUtils.getTargetFieldNames(seedResultType);
           for(String targetField : targetFields) {
                LinkedHashMap<String, EntityFrequency> linkedEntities = new LinkedHashMap<>();
                targetResultsMap.put(targetField, linkedEntities);
           }

           // A HashSet turns the removal below into a lookup per entity instead of a list scan.
           Set<String> seenItems = new HashSet<>();
           seenItems.addAll(seenEntities);

           for (int linkedResultIndex = 0; linkedResultIndex < linkedEntityResults.size(); linkedResultIndex++) {
                SolrResult linkedResult = linkedEntityResults.get(linkedResultIndex);

                for(String targetField : targetFields) {
                    if (linkedResult.containsKey(targetField)) {
                        List<String> targetEntities = FieldUtils.getFieldValueList(targetField, linkedResult);
                        LinkedHashMap<String, EntityFrequency> linkedEntities = targetResultsMap.get(targetField);

                        // The same per-field map collects counts from every linked document, and
                        // the document's index is passed along with its values.
                        RankingUtils.updateLinkedEntityWeights(linkedEntities, targetEntities, targetField, linkedResultIndex);
                    }
                }
            }

            for (Map.Entry<String, LinkedHashMap<String, EntityFrequency>> entry : targetResultsMap.entrySet()) {
                String targetField = entry.getKey();
                LinkedHashMap<String, EntityFrequency> linkedEntities = entry.getValue();

                // Convert Map into List
                List<EntityFrequency> sortedResultEntities = EntityFrequency.getSortedListFromMap(linkedEntities, EntityFrequency.FREQUENCY_ORDER);

                // Remove previously seen items (ignore these in the results)
                List<EntityFrequency> sortedList = EntityFrequency.removeItemFromList(seenItems, sortedResultEntities);
                // Return this list in the recommendations map
                recommendationsMap.put(targetField, sortedList);
            }
        }

        return recommendationsMap;
    }

    /**
     * The graph around a seed document of the aggregated signals, up to distance hops: a vertex per
     * entity (id: entity_id_s, query_orig_s for a query), an edge per value of the edge fields of
     * the direction (out_*: entity to value, in_*: value to entity, co_occurring_* only for BOTH),
     * labelled by the field, with the value's count as "frequency". The documents of the values are
     * looked up, as getRelationsMap does, to go on to the next hop.
     */
    public Graph getGraph(SolrResult seedResult, String collection, SolrSearch solrSearch, Direction direction, int distance) throws RESTError {
        Graph graph = new TinkerGraph();
        Set<String> seen = new HashSet<>();
        List<SolrResult> hop = new ArrayList<>();
        hop.add(seedResult);
        // The seed's id is marked seen before the loop, so the seed is never looked up again as a
        // target.
        seen.add(getVertexID(seedResult));
        // Runs at most distance rounds and stops early when a round finds nothing new; distance 0
        // leaves the graph empty. Example: with distance 2 the first round adds the seed's edges
        // and fetches the new targets' documents, and the second adds their edges without fetching
        // further.
        for (int d = 0; d < distance && !hop.isEmpty(); d++) {
            List<SolrResult> nextHop = new ArrayList<>();
            for (SolrResult result : hop) {
                // A vertex created earlier as a target keeps that type, because getVertex sets the
                // type only on creation.
                Vertex vertex = getVertex(graph, getVertexID(result), (String) result.getFieldValue("entity_type_s"));
                for (String field : result.getPropertyKeys()) {
                    if (!SolrEdge.validEdgeField(field, direction, null)) {
                        continue;
                    }
                    List<String> targets = FieldUtils.getFieldValueList(field, result);
                    // Counts come from a parallel field: edge i gets counts[i] when it exists,
                    // otherwise the edge has no frequency.
                    List<Integer> counts = (List<Integer>) result.getFieldValue(FieldUtils.getCountsFieldName(field));
                    // the entity_type_s the aggregation gives the values' own documents
                    String targetType = field.contains(FieldUtils.QUERIES) ? "query_s" : GraphUtils.getVertexType(field);
                    List<String> unseen = new ArrayList<>();
                    for (int i = 0; i < targets.size(); i++) {
                        String target = targets.get(i);
                        Vertex targetVertex = getVertex(graph, target, targetType);
                        // in_ fields point from the value to this document's entity; all other
                        // accepted fields point from the entity to the value.
                        if (field.startsWith(FieldUtils.IN_PREFIX)) {
                            addEdge(graph, targetVertex, vertex, field, counts, i);
                        } else {
                            addEdge(graph, vertex, targetVertex, field, counts, i);
                        }
                        // A target seen before still gets its edge but is not fetched again, which
                        // also keeps cycles from being expanded repeatedly.
                        if (seen.add(target)) {
                            unseen.add(target);
                        }
                    }
                    // Targets found in the last round are not looked up, since their documents
                    // would never be expanded. Lookups go per field, because the field name
                    // chooses the entity type.
                    if (d + 1 < distance && !unseen.isEmpty()) {
                        nextHop.addAll(getLinkedEntityResults(field, unseen, collection, solrSearch));
                    }
                }
            }
            hop = nextHop;
        }
        return graph;
    }

    /**
     * Query documents are keyed by query_orig_s and all others by entity_id_s; a fetched document
     * lands on the vertex made earlier for its field value only when that value equals this id.
     */
    private static String getVertexID(SolrResult result) {
        if ("query_s".equals(result.getFieldValue("entity_type_s")) && result.containsKey("query_orig_s")) {
            return (String) result.getFieldValue("query_orig_s");
        }
        return (String) result.getFieldValue("entity_id_s");
    }

    /**
     * Get-or-create: the type from the first call sticks, and a null or empty type leaves
     * entity_type_s unset.
     */
    private static Vertex getVertex(Graph graph, String id, String type) {
        Vertex vertex = graph.getVertex(id);
        if (vertex == null) {
            vertex = graph.addVertex(id);
            if (type != null && !type.isEmpty()) {
                vertex.setProperty("entity_type_s", type);
            }
        }
        return vertex;
    }

    private static void addEdge(Graph graph, Vertex from, Vertex to, String label, List<Integer> counts, int index) {
        // Example: an edge from a to b over out_x gets the id "a->b:out_x", so a repeated value in
        // the same field adds no second edge and the first frequency is kept.
        String id = from.getId() + "->" + to.getId() + ":" + label;
        if (graph.getEdge(id) == null) {
            Edge edge = graph.addEdge(id, from, to, label);
            if (counts != null && index < counts.size()) {
                edge.setProperty(FieldUtils.FREQUENCY, counts.get(index));
            }
        }
    }
}
