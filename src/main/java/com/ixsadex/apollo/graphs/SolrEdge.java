package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.Set;

/**
 * An implementation of {@link com.tinkerpop.blueprints.Edge} that connects {@link SolrVertex} objects
 */
public class SolrEdge extends SolrElement implements Edge {

    private Vertex sourceVertex;
    private Vertex targetVertex;
    private String label;

    /**
     * The superclass no-arg constructor runs, giving each edge an empty property map and a random
     * UUID id.
     */
    public SolrEdge(Vertex sourceVertex, Vertex targetVertex, String label) {
        this.sourceVertex = sourceVertex;
        this.targetVertex = targetVertex;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Given the input direction, return the source or target vertex
     * @param direction IN for target vertex, OUT for source vertex
     * @return The source or target vertes
     * @throws IllegalArgumentException if direction is BOTH
     */
    @Override
    public Vertex getVertex(Direction direction) {
        if (direction.equals(Direction.OUT)) {
            return sourceVertex;
        } else if (direction.equals(Direction.IN)) {
            return targetVertex;
        }
        // BOTH, or any direction other than IN and OUT, lands here.
        throw new IllegalArgumentException();
    }

    /**
     * Determine whether the field name is a valid edge name for the provided direction
     * If the field name is specified explicitly, check the provided label set
     * @param fieldName The field name
     * @param direction The direction
     * @param optionalFieldNames Set of field names
     * @return True if the field name is a valid edge
     */
    public static boolean validEdgeField(String fieldName, Direction direction, Set<String> optionalFieldNames) {
        boolean validEdge = false;
        // IN and OUT lower-case to "in" and "out", matching the field prefixes, e.g.
        // "out_clicks_ss" is an OUT edge.
        String directionPrefix = direction.toString().toLowerCase();
        boolean useExplicitFieldNames = false;
        if (null != optionalFieldNames && !optionalFieldNames.isEmpty()) {
            useExplicitFieldNames = true;
        }
        if (FieldUtils.isEdgeField(fieldName)) {
            // check whether the field name has been specified explicitly
            if (useExplicitFieldNames) {
                if (optionalFieldNames.contains(fieldName)) {
                    validEdge = true;
                }
            } else if (direction.equals(Direction.BOTH) || fieldName.startsWith(directionPrefix)) {
                validEdge = true;
            }
        }
        return validEdge;
    }
}
