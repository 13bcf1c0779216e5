/*
 * Writes a five-row signals CSV into a per-test temporary folder and runs a miner's main on its
 * path and an output path. It then reads back the co-occurrence JSON array, keyed by entity_id_s,
 * and the graph.json written beside it, with its vertices keyed by _id. The output path decides
 * where both files land, since the graph is looked up in the same directory.
 */
package com.ixsadex.apollo.service.aggregation.em.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EventMiner and GraphMiner command-line tools: from a signals CSV, the co-occurrence JSON and
 * the graph file beside it.
 */
public class MinersTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * u1 clicks d1 and d2 for shoes two minutes apart, then d3 for boots 28 minutes later; u2 clicks
   * d1 and d2 a minute apart.
   */
  private static final String CSV = "user_id_s,doc_id_s,query_s,timestamp_tdt\n"
      + "u1,d1,shoes,2025-01-10T10:00:00Z\n"
      + "u1,d2,shoes,2025-01-10T10:02:00Z\n"
      + "u1,d3,boots,2025-01-10T10:30:00Z\n"
      + "u2,d1,shoes,2025-01-10T11:00:00Z\n"
      + "u2,d2,shoes,2025-01-10T11:01:00Z\n";

  private File write(String name, String text) throws Exception {
    // newFile fails if the name already exists in the folder, so each name is written once per
    // test.
    File file = folder.newFile(name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** The co-occurrence documents by entity id. */
  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> documents(File cooccurrence) throws Exception {
    Map<String, Map<String, Object>> byEntity = new HashMap<>();
    // The file is one JSON array; a repeated entity id would keep only its last document.
    for (Map<String, Object> doc : (List<Map<String, Object>>) new ObjectMapper().readValue(cooccurrence, List.class)) {
      byEntity.put((String) doc.get("entity_id_s"), doc);
    }
    return byEntity;
  }

  /** The vertices of the GraphSON file beside the co-occurrence file, by id. */
  @SuppressWarnings("unchecked")
  private static Map<String, Map<String, Object>> vertices(File cooccurrence) throws Exception {
    Map<String, Object> graph = new ObjectMapper().readValue(new File(cooccurrence.getParentFile(), "graph.json"), Map.class);
    Map<String, Map<String, Object>> byId = new HashMap<>();
    for (Map<String, Object> vertex : (List<Map<String, Object>>) graph.get("vertices")) {
      byId.put((String) vertex.get("_id"), vertex);
    }
    return byId;
  }

  @Test
  public void eventMinerWritesTheCooccurrencesOfEachSessionAndTheGraph() throws Exception {
    File cooccurrence = new File(folder.getRoot(), "cooc.json");
    EventMiner.main(new String[] {write("signals.csv", CSV).getPath(), cooccurrence.getPath()});
    Map<String, Map<String, Object>> docs = documents(cooccurrence);
    // u1's clicks at 10:00 and 10:02 make a session, the one at 10:30 another (5 minutes at most)
    assertEquals(2, ((List<?>) docs.get("u1").get("out_session_ids_ss")).size());
    assertEquals(Arrays.asList("d1", "d2", "d3"), docs.get("u1").get("out_clicks_ss"));
    // d1 appears with d2 in both users' sessions and never with d3, whose session stands alone.
    assertEquals(Arrays.asList("d2"), docs.get("d1").get("co_occurring_docIds_ss"));
    assertEquals(Arrays.asList("boots"), docs.get("d3").get("in_queries_ss"));

    Map<String, Map<String, Object>> vertices = vertices(cooccurrence);
    // Every co-occurrence entity has a vertex, and every vertex has a co-occurrence entity.
    assertEquals(docs.keySet(), vertices.keySet());
    assertEquals("doc_id_s", vertices.get("d1").get("entity_type_s"));
    // An edge reads id||count||type: d2 co-occurs with d1 in two sessions.
    assertTrue(vertices.get("d1").toString(), String.valueOf(vertices.get("d1").get("co_occurring_ids_ss")).contains("[d2||2||doc_id_s]"));
  }

  @Test
  public void graphMinerAddsTitlesAndTakesTheSessionTime() throws Exception {
    // The line starting with # is skipped and spaces around = are dropped, so d3's title is Boots.
    File titles = write("titles.txt", "# doc titles\nd1=Red shoes\nd3 = Boots\n");
    File cooccurrence = new File(folder.getRoot(), "cooc.json");
    // sessions of up to an hour: each user's clicks make one session
    GraphMiner.main(new String[] {write("signals.csv", CSV).getPath(), cooccurrence.getPath(), titles.getPath(), "3600"});
    Map<String, Map<String, Object>> docs = documents(cooccurrence);
    assertEquals(1, ((List<?>) docs.get("u1").get("out_session_ids_ss")).size());
    // Now u1's three clicks share a session, so d1 co-occurs with d3 as well.
    assertEquals(Arrays.asList("d2", "d3"), docs.get("d1").get("co_occurring_docIds_ss"));
    // the titles of d1 and d3 become entities, clicked with their documents
    assertEquals("title_s", docs.get("Red shoes").get("entity_type_s"));
    assertEquals(Arrays.asList("d1", "d2", "d3"), docs.get("Red shoes").get("clicks_ss"));
    assertTrue(docs.get("Boots").toString(), ((List<?>) docs.get("Boots").get("clicks_ss")).contains("d3"));
    assertTrue(vertices(cooccurrence).containsKey("Boots"));
  }
}
