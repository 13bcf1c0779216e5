/*
 * Builds an in-memory Blueprints TinkerGraph from a list of entity maps and writes it out as
 * GraphSON. getGraphFromJSON turns each entity with an ID and a type into a vertex. recordVertex
 * then walks the entity's out_ and co_occurring_ list fields, and generateEdgesForField and
 * createNewEdge add one edge per listed target ID, weighted by a frequency from the matching
 * counts list. After all entities are in, storeEdgeDetailsInVertices copies each vertex's weighted
 * degrees and neighbour sets into vertex properties, so writeJSONToGraphFile can drop every edge
 * and still keep the links in the written vertices. The graph field is set only by
 * getGraphFromJSON, which must run before the private helpers that use it.
 */
package com.ixsadex.apollo.service.aggregation.em.graphs;

import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.service.aggregation.em.utils.GraphUtils;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventGraph {

	/**
	 * The lowercased name of Direction.IN gives "in_ids"; the _ti and _ss suffixes below build the
	 * degree and ID-set property names, such as "in_ids_ti".
	 */
	public static final String IN_IDS_PREFIX = Direction.IN.toString().toLowerCase() + "_ids";

	public static final String OUT_IDS_PREFIX = Direction.OUT.toString().toLowerCase() + "_ids";

	public static final String INDEGREE_FIELD = IN_IDS_PREFIX + "_ti";

	public static final String OUTDEGREE_FIELD = OUT_IDS_PREFIX + "_ti";

	public static final String IN_IDS_FIELD = IN_IDS_PREFIX + "_ss";

	public static final String OUT_IDS_FIELD = OUT_IDS_PREFIX + "_ss";

	public static final String CO_OCCURRING_IDS_FIELD = "co_occurring_ids_ss";

	/**
	 * The graph being built, which getGraphFromJSON sets and addNewVertex and createNewEdge read.
	 */
	private Graph graph;

	/**
	 * Running counts of added vertices and edges that are never reset, so they accumulate across
	 * repeated getGraphFromJSON calls on one instance.
	 */
	private long totalVertices = 0;

	private long totalEdges = 0;

	private String timestampField;

	public EventGraph() {

		this(null);
	}

	/**
	 * A null timestampField falls back to "timestamp_tdt", the entity key that recordTimestamp
	 * copies onto vertices.
	 */
	public EventGraph(String timestampField) {

		if (timestampField == null) {
			this.timestampField = "timestamp_tdt";
		} else {
			this.timestampField = timestampField;
		}
	}

	/**
	 * An IOException is printed to standard output and not rethrown, so the caller gets no sign of
	 * a failed write.
	 */
	public static void writeGraphToJSONFile(Graph graph, File outputFile) {

		try (OutputStream outputStream = new FileOutputStream(outputFile)) {

			GraphSONWriter.outputGraph(graph, outputStream);

		} catch (IOException exception) {

			System.out.println(exception);
		}
	}

	public void writeJSONToGraphFile(List<Map<String, Object>> jsonList, File graphJSONFile) {

		Graph graph = getGraphFromJSON(jsonList);

		// Edges are removed only after getGraphFromJSON has copied their details into vertex
		// properties, so the written vertices still carry their in, out and co-occurring ID sets.
		removeAllEdgesFromGraph(graph);

		writeGraphToJSONFile(graph, graphJSONFile);

		graph.shutdown();
	}

	/**
	 * For OUT edges the neighbour is the edge's IN end and goes into out_ids_ss, and for IN edges
	 * the roles swap. A neighbour with the same entity_type_s as this vertex goes into the
	 * co-occurring set instead, which both directions share. Neighbours with a null or empty ID,
	 * or with this vertex's own ID, are skipped. The sets are the objects held in the vertex
	 * properties, so adding to them updates the vertex.
	 */
	public static void recordEdgesInVertex(Vertex vertex, Direction edgeDirection) {

		Iterable<Edge> edges = vertex.getEdges(edgeDirection);

		String vertexId = (String) vertex.getId();

		String vertexType = (String) vertex.getProperty("entity_type_s");

		Direction remoteVertexDirection = Direction.IN;

		String key = OUT_IDS_FIELD;

		if (edgeDirection.equals(Direction.IN)) {

			remoteVertexDirection = Direction.OUT;

			key = IN_IDS_FIELD;
		}

		Set<EntityFrequency> remoteVertices = getEntityFrequencySet(vertex, key);

		Set<EntityFrequency> cooccurringVertices = getEntityFrequencySet(vertex, CO_OCCURRING_IDS_FIELD);

		for (Edge edge : edges) {

			Vertex remoteVertex = edge.getVertex(remoteVertexDirection);

			String remoteVertexID = (String) remoteVertex.getId();

			String remoteVertexType = (String) remoteVertex.getProperty("entity_type_s");

			if (null != remoteVertexID && !remoteVertexID.equals("") && !remoteVertexID.equals(vertexId)) {

				int frequency = ((Integer) edge.getProperty("frequency")).intValue();

				EntityFrequency edgeDetails = new EntityFrequency(remoteVertexID, frequency, remoteVertexType);

				if (vertexType.equals(remoteVertexType)) {

					cooccurringVertices.add(edgeDetails);

				} else {

					remoteVertices.add(edgeDetails);
				}

			}
		}

		// Only the co-occurring property is dropped when empty; an empty in or out set stays on
		// the vertex.
		if (cooccurringVertices.isEmpty()) {

			vertex.removeProperty(CO_OCCURRING_IDS_FIELD);
		}
	}

	/**
	 * Returns the set stored under key, so callers can add to the result in place and the change
	 * shows on the vertex.
	 */
	public static Set<EntityFrequency> getEntityFrequencySet(Vertex vertex, String key) {

		Set<EntityFrequency> entityFrequencySet = vertex.getProperty(key);

		if (entityFrequencySet == null) {

			// we need to create new and store it in the vertex
			entityFrequencySet = new HashSet<>();

			vertex.setProperty(key, entityFrequencySet);
		}

		return entityFrequencySet;
	}

	/**
	 * Sums the edges' frequency property rather than counting the edges, so two IN edges with
	 * frequencies 3 and 5 give an in-degree of 8.
	 */
	public static int getDegreeCount(Vertex vertex, Direction direction) {

		Iterable<Edge> edges = vertex.getEdges(direction);

		int degree = 0;

		for (Edge edge : edges) {

			int frequency = ((Integer) edge.getProperty("frequency")).intValue();

			degree += frequency;
		}

		return degree;
	}

	/**
	 * Both the degrees and the ID sets are read from the edges, so this must run before any edge
	 * is removed.
	 */
	public static void storeEdgeDetailsInVertices(Graph graph) {

		for (Vertex vertex : graph.getVertices()) {

			int inDegree = getDegreeCount(vertex, Direction.IN);

			int outDegree = getDegreeCount(vertex, Direction.OUT);

			vertex.setProperty(INDEGREE_FIELD, inDegree);

			vertex.setProperty(OUTDEGREE_FIELD, outDegree);

			recordEdgesInVertex(vertex, Direction.OUT);

			recordEdgesInVertex(vertex, Direction.IN);
		}
	}

	public static void removeAllEdgesFromGraph(Graph graph) {

		for (Edge edge : graph.getEdges()) {

			graph.removeEdge(edge);
		}
	}

	/**
	 * Each call creates a fresh TinkerGraph in the graph field. Entities that lack entity_id_s or
	 * entity_type_s are reported and skipped, as are entities whose type GraphUtils.getVertexType
	 * maps to null or empty. Edge details are stored into vertices only after every entity is
	 * processed, because a later entity can add edges to an earlier vertex.
	 */
	@SuppressWarnings("unchecked")
	public Graph getGraphFromJSON(List<Map<String, Object>> jsonList) {

		graph = new TinkerGraph();

		for (Map<String, Object> entity : jsonList) {

			String entityID = (String) entity.get("entity_id_s");

			String entityType = (String) entity.get("entity_type_s");

			if ((null == entityID || entityID.equals("")) || (null == entityType || entityType.equals(""))) {

				System.out.println("Warning: Missing ID and/or type field(s) in entity: " + entity);

			} else {

				String vertexType = GraphUtils.getVertexType(entityType);

				if (null != vertexType && !vertexType.equals("")) {

					recordVertex(entityID, vertexType, entity, graph);
				}
			}
		}

		System.out.println("Total Vertices: " + this.totalVertices + " Edges: " + this.totalEdges);

		storeEdgeDetailsInVertices(graph);

		return graph;
	}

	/**
	 * The vertex ID doubles as the TinkerGraph element ID, which is what getVertex looks up later.
	 */
	private Vertex addNewVertex(String vertexID, String vertexType) {

		Vertex vertex = graph.addVertex(vertexID);

		vertex.setProperty("entity_type_s", vertexType);

		totalVertices++;

		return vertex;
	}

	/**
	 * An existing vertex, such as one made earlier as an edge target, is reused, so it keeps the
	 * type it was first given.
	 */
	@SuppressWarnings("unchecked")
	private void recordVertex(String vertexID, String vertexType, Map<String, Object> entity, Graph graph) {

		Vertex vertex = graph.getVertex(vertexID);

		if (vertex == null) {

			vertex = addNewVertex(vertexID, vertexType);
		}

		// Query vertices are labelled with query_orig_s, while doc vertices get a label derived
		// from url_s only when that URL is non-empty.
		if (vertexType.equals("query_s")) {

			String vertexLabel = (String) entity.get("query_orig_s");

			vertex.setProperty("_label", vertexLabel);
		}

		if (vertexType.equals("doc_id_s")) {

			String url = (String) entity.get("url_s");

			if (null != url && !url.equals("")) {

				vertex.setProperty("url_s", url);

				String vertexLabel = GraphUtils.generateTitleFromURL(url);

				vertex.setProperty("_label", vertexLabel);
			}

		}

		recordTimestamp(entity, vertex);

		for (CharSequence fieldNameSequence : entity.keySet()) {

			String fieldName = fieldNameSequence.toString();

			// Title fields and the _counts_is frequency lists make no edges of their own;
			// createNewEdge reads the counts later through FieldUtils.getCountsFieldName.
			if (!fieldName.contains("title_s") && !fieldName.endsWith("_counts_is")) {

				// only look at out_ fields and related or co_occuring_ fields
				if (fieldName.startsWith("out_") || fieldName.startsWith("co_occurring_")) {

					// we don't handle user clicks or queries for now
					if (!vertexType.equals("user_id_s") || (!fieldName.equals(FieldUtils.OUT_CLICKS_FIELD_NAME)
							&& !fieldName.contains(FieldUtils.QUERIES))) {

						generateEdgesForField(vertex, vertexType, fieldName.toString(), entity, graph);
					}
				}
			}
		}
	}

	private void recordTimestamp(Map<String, Object> entity, Vertex vertex) {

		if (entity.containsKey(timestampField)) {

			String timestamp = (String) entity.get(timestampField);

			if (null != timestamp && !timestamp.equals("")) {

				vertex.setProperty(timestampField, timestamp);
			}
		}
	}

	/**
	 * Adds an edge from sourceVertex to each ID listed under fieldName, creating a missing target
	 * vertex with the type GraphUtils derives from the field name. For query fields,
	 * QueryUtils.getQueryUUID maps each ID to form the vertex ID, and the original string is
	 * passed on for the count lookup. An edge between two vertices of the same type is marked
	 * bidirectional. The IllegalStateException for a duplicate edge is caught here and reported,
	 * so one repeated target doesn't stop the rest of the list.
	 */
	@SuppressWarnings("unchecked")
	private void generateEdgesForField(Vertex sourceVertex, String sourceVertexType, String fieldName,
			Map<String, Object> entity, Graph graph) {

		List<String> targetIDs = (List<String>) entity.get(fieldName);

		if (targetIDs.size() > 0) {

			String targetVertexType = GraphUtils.getVertexType(fieldName);

			if (null != targetVertexType && !targetVertexType.equals("")) {

				boolean bidirectional = false;

				if (targetVertexType.equals(sourceVertexType)) {

					bidirectional = true;
				}

				for (String targetID : targetIDs) {

					String originalTargetID = targetID;

					if (fieldName.contains(FieldUtils.QUERIES)) {

						targetID = QueryUtils.getQueryUUID(targetID);
					}

					Vertex targetVertex = graph.getVertex(targetID);

					if (targetVertex == null) {

						if (null != targetID && !targetID.equals("")) {

							targetVertex = addNewVertex(targetID, targetVertexType);

						} else {

							System.out.println("Warning: Empty target ID for fieldname: " + fieldName
									+ " Original targetID: " + originalTargetID + " and entity: " + entity);
						}
					}

					if (targetVertex != null) {

						try {

							createNewEdge(sourceVertex, targetVertex, bidirectional, fieldName, originalTargetID,
									entity);

						} catch (IllegalStateException exception) {

							System.out.println("Warning: " + exception.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Edge IDs take the form source->target, so a pair of vertices holds at most one edge per
	 * direction. A non-bidirectional edge is refused when its reverse already exists, while a
	 * bidirectional one may sit beside its reverse. The frequency is the count at the target's
	 * index, so target b in [a, b] with counts [4, 7] gets 7, and it stays 0 when there is no
	 * counts list.
	 */
	@SuppressWarnings("unchecked")
	private void createNewEdge(Vertex sourceVertex, Vertex targetVertex, boolean bidirectional, String fieldName,
			String originalTargetID, Map<String, Object> entity) throws IllegalStateException {

		String sourceID = sourceVertex.getId().toString();

		String targetID = targetVertex.getId().toString();

		String edgeID = sourceID + "->" + targetID;

		String reverseEdgeID = targetID + "->" + sourceID;

		Edge reverseEdge = graph.getEdge(reverseEdgeID);

		if (!bidirectional && reverseEdge != null) {

			System.out
					.println("Warning: Refusing to create unidirectional edge when reverse edge already exists: "
							+ reverseEdgeID);

		} else {

			Edge edge = graph.getEdge(edgeID);

			if (edge != null) {

				throw new IllegalStateException("Tried to create an edge that already exists: " + edge);
			}

			List<String> targetIDs = (List<String>) entity.get(fieldName);

			// The field's list holds the original query strings, not their UUIDs, so the index
			// lookup must use originalTargetID.
			if (fieldName.contains(FieldUtils.QUERIES)) {

				targetID = originalTargetID;
			}

			int index = targetIDs.indexOf(targetID);

			if (index > -1) {

				String countsField = FieldUtils.getCountsFieldName(fieldName);

				int frequency = 0;

				List<Integer> frequencies = (List<Integer>) entity.get(countsField);

				if (null != frequencies && frequencies.size() > 0) {

					frequency = frequencies.get(index).intValue();
				}

				String edgeLabel = getEdgeLabel(fieldName);

				edge = graph.addEdge(edgeID, sourceVertex, targetVertex, edgeLabel);

				edge.setProperty("frequency", frequency);

				totalEdges++;

			} else {

				System.out.println("Warning: Unable to find targetID: " + targetID + " in list: " + targetIDs
						+ " for field name: " + fieldName);
			}
		}
	}

	/**
	 * The checks run in this order, so a co_occurring_ field that mentions session_id_s is
	 * labelled start, and a field matching none of them is labelled click.
	 */
	private String getEdgeLabel(String fieldName) {

		String edgeLabel = "click";

		if (fieldName.contains("session_id_s")) {

			edgeLabel = "start";

		} else if (fieldName.startsWith("co_occurring_")) {

			edgeLabel = "co_occurring";

		} else if (fieldName.contains(FieldUtils.QUERIES)) {

			edgeLabel = "queried";
		}

		return edgeLabel;
	}
}
