package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.service.aggregation.em.graphs.EventGraph;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class GraphJSONUtils {

  private GraphJSONUtils() {}

  /**
   * Writes the co-occurrence documents (keyed by entity id) as a GraphSON graph: a vertex per
   * entity, carrying its degrees and the ids it links to, as EventGraph builds it.
   */
  public static void writeJSONToGraphFile(Map<String, Map<String, Object>> cooccurrenceMap, File graphJSONFile) {
    // The map's keys are dropped; EventGraph gets only the documents, in the map's iteration
    // order.
    new EventGraph().writeJSONToGraphFile(new ArrayList<>(cooccurrenceMap.values()), graphJSONFile);
  }
}
