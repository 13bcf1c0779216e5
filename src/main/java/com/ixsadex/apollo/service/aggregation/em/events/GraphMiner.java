package com.ixsadex.apollo.service.aggregation.em.events;

import com.fasterxml.jackson.databind.MappingIterator;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.JSONUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.utils.GraphJSONUtils;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.JSONIteratorUtils;
import com.ixsadex.apollo.service.aggregation.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;

/**
 * The main GraphGenerator class which uses the methods in CooccurrenceMiner to
 * read in raw session data, and produce a co-occurrence graph -- a
 * raw_cooccurrence graph and a JSON format graph -- which contains
 * co-occurrence "grams" and appropriate weights.
 */
public class GraphMiner {
  public static final String GRAPH_FILENAME = "graph.json";
  private CooccurrenceMiner cooccurrenceMiner;

  private Sessions sessions;
  private String titleFilename;
  private static final DateUtils dateUtils = DateUtils.getDefault();

  /**
   * Constructor for GraphMiner. For more details on the various fields such as
   * caches, session times, etc. will be created and maintained, see the code
   * Sessions.java
   *
   */
  public GraphMiner(String timestampField, long maxSessionTimeInSeconds, int maxElementsPerField, String titleFilename) {
    // This adds "title_s" to a copy of the shared default list, so each GraphMiner adds it once
    // and other users of that list do not see it.
    List<String> keyFieldNames = new ArrayList<>(FieldUtils.DEFAULT_KEY_FIELD_NAMES);
    keyFieldNames.add("title_s");
    cooccurrenceMiner = new CooccurrenceMiner(timestampField, maxSessionTimeInSeconds, maxElementsPerField, keyFieldNames);
    sessions = cooccurrenceMiner.getSessions();
    this.titleFilename = titleFilename;
  }

  /**
   * The main function to run the GraphGenerator. If the program is called
   * without any parameters, it prints the usage and exits. Otherwise, it
   * configures the parameters if any specified, then calls processFiles()
   *
   * @param args Command line arguments
   */
  public static void main(String[] args) throws Exception {
    // The input and output paths are required; the title file and the numeric limits are optional
    // and must be given in order.
    if (args.length < 2) {
      System.out.println("Usage: GraphGenerator <input.csv> <cooccurrence.json> [title-file] " +
              "[max_session_time_in_seconds] [max_elements_per_field] [max_cache_size]");
      System.exit(1);
    }

    File csvFile = new File(args[0]);

    File cooccurrenceJSONFile = new File(args[1]);

    // graph file is graph.json in the same directory as the cooccurrence JSON
    // file
    File outputDir = cooccurrenceJSONFile.getAbsoluteFile().getParentFile();
    if (!outputDir.exists()) {
      System.out.println("Error: Specified output directory does not exist: " + outputDir);
      System.exit(-1);
    }
    File graphJSONFile = new File(outputDir + File.separator + GRAPH_FILENAME);

    long maxSessionTime = EventMinerConstants.DEFAULT_MAX_SESSION_TIME_IN_SECONDS;
    // Unlike the constant default of 10, the command line leaves the per-field output unlimited
    // unless argument five is given.
    int maxElementsPerField = EventMinerConstants.UNLIMITED_ITEMS;
    int maxCacheSize = 500000;
    String titleFilename = "";

    // An empty title filename means no title file is read.
    if (args.length > 2) {

      titleFilename = args[2];

      if (args.length > 3) {
        maxSessionTime = Long.parseLong(args[3]);
        System.out.println("Using specified maximum session time: " + maxSessionTime + " seconds.");
      }

      if (args.length > 4) {
        maxElementsPerField = Integer.parseInt(args[4]);
        System.out.println("Using specified maximum number of elements per field: " + maxElementsPerField);
      }

      if (args.length > 5) {
        maxCacheSize = Integer.parseInt(args[5]);
        System.out.println("Using specified maximum cache size: " + maxCacheSize);
      }
    }
        GraphMiner graphMiner = new GraphMiner("timestamp_tdt", maxSessionTime, maxElementsPerField, titleFilename);

        try {
          // maxCacheSize sizes only the co-occurrence LoadingCache, not the session or URL caches.
          graphMiner.processFiles(csvFile, cooccurrenceJSONFile, graphJSONFile, maxElementsPerField, maxCacheSize);
        } catch (RESTError restError) {
          System.out.println("Exception when processing files: " + restError);
        }

  }

  /**
   * Returns the list of entity co-occurrence (with freq) contained in the map
   * as a list of map<String,Object> documents
   *
   * @param entityCooccurrenceMap The entity-entity map to extract documents
   *                              from
   * @param maxElementsPerField   The maximum number of entities (per item type)
   *                              to output for a given entity
   */
  public static List<Map<String, Object>> getCooccurrenceDocumentsFromMap(
      LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap,
      int maxElementsPerField) {
    List<Map<String, Object>> jsonList = new ArrayList<>();

    // Keys are read from a live view, so if the loading cache still evicts during this loop, some
    // entries may not appear in the output.
    for (CharSequence entityKey : entityCooccurrenceMap.asMap().keySet()) {
      // Get the entity frequencies map for this entity
      Map<CharSequence, EntityFrequency> entityFrequenciesMap;
      try {
        // The get on a LoadingCache may run its loader for a key just evicted; an
        // ExecutionException becomes unchecked here.
        entityFrequenciesMap = entityCooccurrenceMap.get(entityKey);
      } catch (ExecutionException exception) {
        throw new IllegalStateException(exception);
      }

      if (null != entityFrequenciesMap && !entityFrequenciesMap.isEmpty()) {
        Map<String, Object> jsonDocument = CooccurrenceUtils.getJSONDocumentFromEntityMap(entityKey, entityFrequenciesMap,
            maxElementsPerField);

        if (null != jsonDocument && !jsonDocument.isEmpty())
          jsonList.add(jsonDocument);
      }
    }
    return jsonList;
  }

  /**
   * Generates a cooccurrence map given an iterator over a raw events input
   * file
   *
   * @param jsonIterator The iterator over a raw events input file
   * @param maxCacheSize The maximum LRU cache size
   */
  public LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> generateCooccurrenceMap(
      CooccurrenceMiner cooccurrenceMiner, MappingIterator<Map<CharSequence, Object>> jsonIterator, int maxCacheSize,
      Map<String, String> docIdTitlesMap) throws IOException, RESTError {

    // Cooccurrence Map is: {EntityFrequencyKey(partner) -> {EntityFrequencyKey
    // (entity) -> EntityFrequency}}
    LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap = CooccurrenceUtils.getNewCooccurrenceMap(maxCacheSize,
        cooccurrenceMiner);
    // Any failure in one event, even a bad date, is printed and skipped so that one bad row does
    // not stop the run.
    while (jsonIterator.hasNextValue()) {
      try {
        Map<CharSequence, Object> eventMap = jsonIterator.nextValue();

        try {
          // Standardize the date format with what the Solr data store will
          // use.
          eventMap = dateUtils.ensureCorrectTimeFormat("timestamp_tdt", eventMap);
        } catch (ParseException parseException) {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, parseException.getMessage());
        }

        Aggregatable eventDocument = PipelineDocumentUtils.fromMap(eventMap);
        eventDocument = FileUtils.insertTitleInDocument(eventDocument, docIdTitlesMap);

        cooccurrenceMiner.processEvent(eventDocument, entityCooccurrenceMap);

        // Prints a progress dot every 10000 events and the full statistics every 1000000.
        if ((cooccurrenceMiner.getNumEventsProcessed() % 10000L == 0L)) {
          System.out.print(".");

          if ((cooccurrenceMiner.getNumEventsProcessed() % 1000000L == 0L))
            cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
        }

      } catch (Exception exception) {
        System.out.println("Error: " + exception);
      }
    }
    // Final statistics are printed even when no event went through.
    cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
    return entityCooccurrenceMap;
  }

  /**
   * Reads in and returns the value results from a properties file into a map,
   * separated by whatever (optional) key-value separator was used
   *
   * @param titleFilename The title path if in use
   * @throws IOException If the file cannot be read for any reason
   */
  private Map<String, String> getDocIdTitlesMap(String titleFilename) throws IOException {
    Map<String, String> docIdTitlesMap = new HashMap<>();

    // A null or empty name gives an empty map, so no titles are inserted.
    if (null != titleFilename && !titleFilename.equals("")) {
      System.out.println("Reading title details from file: " + titleFilename);
      BufferedInputStream titleStream = new BufferedInputStream(new FileInputStream(titleFilename));
      docIdTitlesMap = FileUtils.readPropertiesStreamAsMap(titleStream, "=");
      // The stream is not closed if reading it throws.
      titleStream.close();
    }
    return docIdTitlesMap;
  }

  /**
   * Writes out the co-occurrence map data as JSON, and as Graph Files and
   * prints out statistics
   *
   * @param csvFile             The input CSV file to read the data from
   * @param cooccurrenceJSONFile The output file for the cooccurrence analysis
   * @param graphJSONFile       The output file for the graph analysis
   * @param maxElementsPerField The maximum number of entities (per item type)
   *                            to output for a given entity
   * @param maxCacheSize        The maximum LRU cache size
   * @throws IOException If any file cannot be found/etc.
   */
  private void processFiles(File csvFile, File cooccurrenceJSONFile, File graphJSONFile, int maxElementsPerField,
                            int maxCacheSize)
      throws IOException, RESTError {
    System.out.println("Reading raw CSV data from file: " + csvFile);
    MappingIterator<Map<CharSequence, Object>> jsonIterator = JSONIteratorUtils.getJSONIteratorFromCSVFile(csvFile);
    // Read the title to Doc ID map from the supplied Title text file, if any.
    Map<String, String> docIdTitlesMap = getDocIdTitlesMap(titleFilename);
    System.out.println("About to process events ...");
    LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap = generateCooccurrenceMap(cooccurrenceMiner,
        jsonIterator, maxCacheSize, docIdTitlesMap);

    // Now output the map in JSON format
    System.out.println("\nWriting out co-occurrence data to file: " + cooccurrenceJSONFile);

    List<Map<String, Object>> cooccurrenceDocuments = getCooccurrenceDocumentsFromMap(entityCooccurrenceMap, maxElementsPerField);
    // The same document list feeds both output files, so the same per-field limit applies to both.
    JSONUtils.writeObjectToJSONFile(cooccurrenceDocuments, cooccurrenceJSONFile.getCanonicalPath());

    writeDataToGraphFile(cooccurrenceDocuments, graphJSONFile);

    // Print the statistics for this run with our new final Cooccurrence Map
    // size ...
    printStatistics(entityCooccurrenceMap.size());

    if (cooccurrenceDocuments.size() > 0)
      System.out.println("Total aggregated documents output from this aggregation run: " + cooccurrenceDocuments.size());

    // Now double-check current memory usage after forcing a gc
    System.gc();
    long memoryUsed = cooccurrenceMiner.getCurrentMemoryUsageInMB();
    System.out.println("Finished. Final memory usage after garbage collection: " + memoryUsed + " MB");
  }

  /**
   * Writes out the list of co-occurrence maps as graph data.
   *
   * @param cooccurrenceDocuments The input list of maps containing the
   *                              co-occurrence data
   * @param graphJSONFile         The output file for the graph analysis
   */
  private void writeDataToGraphFile(List<Map<String, Object>> cooccurrenceDocuments, File graphJSONFile) {
    System.out.println("Writing out graph data to file: " + graphJSONFile);
    // Documents are keyed by "entity_id_s"; documents sharing an id collapse into one graph node.
    Map<String, Map<String, Object>> cooccurrenceMap = JSONUtils.getMapFromJSONList(cooccurrenceDocuments,
        "entity_id_s");
    GraphJSONUtils.writeJSONToGraphFile(cooccurrenceMap, graphJSONFile);
  }

  /**
   * Prints out various useful statistics
   *
   * @param cooccurrenceMapSize The size of the co-occurrence map
   */
  public void printStatistics(long cooccurrenceMapSize) {
    long memoryUsed = cooccurrenceMiner.getCurrentMemoryUsageInMB();
    System.out.println("Current Memory usage: " + memoryUsed + " MB\n");
    System.out.println("Total events processed: " + cooccurrenceMiner.getNumEventsProcessed());
    System.out.println("Total unique sessions detected: " + sessions.getNumUniqueSessions());
    System.out.println("Total users with multiple sessions: " + sessions.getNumUsersWithMultipleSessions());
    System.out.println("Co-occurrence Map Size: " + cooccurrenceMapSize);
  }
}
