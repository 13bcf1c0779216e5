package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An implementation of a {@link com.tinkerpop.blueprints.Vertex} backed by a Solr collection
 */
public class SolrVertex extends SolrElement implements Vertex {

    @JsonCreator
    public SolrVertex(@JsonProperty("properties") Map<String,Object> properties, @JsonProperty("id") String id) {
        super(properties, id);
    }

    public SolrVertex(String id) {
        // Gets its own mutable map, so properties can be set afterwards.
        super(new HashMap<String, Object>(), id);
    }

    public SolrVertex() {
        super(new HashMap<String, Object>(), UUID.randomUUID().toString());
    }

    @Override
    public Iterable<Edge> getEdges(Direction direction, String... labels) {
        List<Edge> edges = new ArrayList<>();
        // With no labels the set is empty, and validEdgeField then filters by direction only.
        Set<String> labelSet = new HashSet<>(Arrays.asList(labels));
        for (String key : this.getPropertyKeys()) {
            if (SolrEdge.validEdgeField(key, direction, labelSet)) {
                // Edge fields must hold lists of id strings; a single String value fails here.
                List<String> targetVertexIDs = this.getProperty(key);
                for (String targetVertexID : targetVertexIDs) {
                    // Target vertices are built from the id alone, with no properties loaded.
                    Vertex targetVertex = new SolrVertex(targetVertexID);
                    Edge edge = new SolrEdge(this, targetVertex, key);
                    edges.add(edge);
                }
            }

        }
        return edges;
    }

    @Override
    public Iterable<Vertex> getVertices(Direction direction, String... labels) {
        List<Vertex> adjacentVertices = new ArrayList<>();
        Iterable<Edge> edges = getEdges(direction, labels);
        for (Edge edge : edges) {
            // For BOTH, getVertex throws IllegalArgumentException, so this method only works for
            // IN and OUT.
            adjacentVertices.add(edge.getVertex(direction));
        }
        return adjacentVertices;
    }

    @Override
    public VertexQuery query() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Edge addEdge(String label, Vertex inVertex) {
        // No edge is created and null is always returned.
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Convenience method for converting {@link com.tinkerpop.blueprints.Element} objects to vertices
     * The id of the resulting vertex will be based on the element's entity_id_s property if defined,
     * a random UUID otherwise.
     *
     * @param element The element
     * @return A SolrVertex representation of the element
     */
    public static SolrVertex getVertexFromElement(Element element) {
        SolrVertex vertex = null;
        if (null != element) {
            // Only SolrElement instances are accepted; any other Element throws
            // ClassCastException.
            SolrElement solrElement = (SolrElement) element;
            // The vertex shares the element's property map rather than copying it.
            Map<String, Object> properties = solrElement.getProperties();
            String elementID = getElementID(properties);
            vertex = new SolrVertex(properties, elementID);
        }
        return vertex;
    }

    /**
     * The preferred unique ID to ensure consistent indexing by initial record ID.
     * The order of ID assignment goes like this:
     * 1. property "id" (preferred)
     * 2. property "entity_id_s"
     * 3. vertex ID, which may have been assigned algorithmically
     * @param vertex The vertex
     * @return The ID
     */
    public static String getVertexRecordID(Vertex vertex) {
        String id = vertex.getProperty("id");
        if (null == id || id.isEmpty()) {
            id = vertex.getProperty("entity_id_s");
            if (null == id || id.isEmpty()) {
                // The cast assumes the vertex id is a String.
                id = (String) vertex.getId();
            }
        }
        return id;
    }

    /**
     * Utility method for getting the set of IDs from an Iterable<Vertex>
     * Calls {@link #getVertexRecordID}
     * @param vertices The set of vertices
     * @return The list of vertex IDs
     */
    public static List<String> getVertexRecordIDs(Iterable<Vertex> vertices) {
        List<String> IDs = new ArrayList<>();
        for (Vertex vertex : vertices) {
            IDs.add(getVertexRecordID(vertex));
        }
        return IDs;
    }
}
