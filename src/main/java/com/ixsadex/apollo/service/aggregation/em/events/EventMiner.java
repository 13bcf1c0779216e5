package com.ixsadex.apollo.service.aggregation.em.events;

import com.fasterxml.jackson.databind.MappingIterator;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.service.aggregation.em.graphs.EventGraph;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.JSONUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMiner {
  private static final Logger LOG = LoggerFactory.getLogger(EventMiner.class);

  public static final int DEFAULT_MAX_LRU_CACHE_SIZE = 25 * 1000;  // Size of LRU cache for co-occurrence map
  public static final int DEFAULT_MAX_ELEMENTS_PER_FIELD = 10; // Maximum number of entities to display per field

  public static final String GRAPH_FILENAME = "graph.json";

  private static final DateUtils dateUtils = DateUtils.getDefault();

  private CooccurrenceMiner cooccurrenceMiner;
  private String timestampField;


  /**
   * Note the miner receives the timestampField as passed, before the null default is applied here.
   */
  public EventMiner(String timestampField, long maxSessionTimeInSeconds, int maxElementsPerField) {
    cooccurrenceMiner = new CooccurrenceMiner(timestampField, maxSessionTimeInSeconds, maxElementsPerField, FieldUtils.DEFAULT_KEY_FIELD_NAMES);
    if (timestampField == null) {
      this.timestampField = "timestamp_tdt";
    } else {
      this.timestampField = timestampField;
    }
  }

  /**
   * Process raw events data in specified raw CSV file, writing co-occurrence and graph results to JSON files.
   *
   * @param args <input.csv> <cooccurrence.json> [max_session_time_in_seconds] [max_elements_per_field] [max_cache_size]
   * @throws Exception if reading or writing fails
   */
  public static void main(String[] args) throws Exception {
    // At least the input and co-occurrence output paths are required; the optional arguments are
    // positional, so max_cache_size needs the two before it.
    if (args.length < 2) {
      LOG.info("Usage: EventMiner <input.csv> <cooccurrence.json> [max_session_time_in_seconds] [max_elements_per_field] [max_cache_size]");
      System.exit(1);
    }

    File csvFile = new File(args[0]);
    File cooccurrenceJSONFile = new File(args[1]);

    // getAbsoluteFile makes a bare file name resolve to the working directory instead of a null
    // parent.
    File outputDir = cooccurrenceJSONFile.getAbsoluteFile().getParentFile();
    if (!outputDir.exists()) {
      LOG.info("Error: Specified output directory does not exist: " + outputDir);
      System.exit(-1);
    }

    // Write the graph.json into the same directory as the cooccurrence.json file

    File graphJSONFile = new File(outputDir + File.separator + GRAPH_FILENAME);

    // -1 means no per-field limit unless a fourth argument is given.
    int maxElementsPerField = EventMinerConstants.UNLIMITED_ITEMS;
    int maxCacheSize = DEFAULT_MAX_LRU_CACHE_SIZE;
    long maxSessionTime = EventMinerConstants.DEFAULT_MAX_SESSION_TIME_IN_SECONDS;

    if (args.length > 2) {
      maxSessionTime = Long.parseLong(args[2]);
      LOG.info("Using specified maximum session time: " + maxSessionTime + " seconds.");

      if (args.length > 3) {
        maxElementsPerField = Integer.parseInt(args[3]);
        LOG.info("Using specified maximum number of elements per field: " + maxElementsPerField);
      }

      if (args.length > 4) {
        maxCacheSize = Integer.parseInt(args[4]);
        LOG.info("Using specified maximum cache size: " + maxCacheSize);
      }
    }

    EventMiner eventMiner = new EventMiner("timestamp_tdt", maxSessionTime, maxElementsPerField);
    eventMiner.processFiles(csvFile, cooccurrenceJSONFile,
        graphJSONFile, maxElementsPerField, maxCacheSize);
  }

  /**
   * Iterates over the entity cooccurrence map (represented as a Guava LoadingCache),
   * generating a List of JSON Map's, which can be written to a JSON file.
   *
   * @param entityCooccurrenceMap the co-occurrence map to convert
   * @param maxElementsPerField maximum number of entities kept per field
   * @return the non-empty JSON documents, one per entity
   */
  public static List<Map<String, Object>> getCooccurrenceDocumentsFromMap(
      LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap,
      int maxElementsPerField) {
    List<Map<String, Object>> jsonList = new ArrayList<>();

    // Iterating asMap keys and then calling get can load a fresh entry for a key evicted in
    // between, so empty maps are filtered below.
    for (CharSequence entityKey : entityCooccurrenceMap.asMap().keySet()) {
      Map<CharSequence, EntityFrequency> entityFrequenciesMap = null;
      try {
        entityFrequenciesMap = entityCooccurrenceMap.get(entityKey);
      } catch (ExecutionException exception) {
        // A loader failure is not recoverable here, so it is rethrown unchecked.
        throw new IllegalStateException(exception);
      }
      if (null != entityFrequenciesMap && !entityFrequenciesMap.isEmpty()) {
        Map<String, Object> jsonDocument  =
            CooccurrenceUtils.getJSONDocumentFromEntityMap(entityKey, entityFrequenciesMap, maxElementsPerField);
        if (null != jsonDocument && !jsonDocument.isEmpty()) {
          jsonList.add(jsonDocument);
        }
      }
    }
    return jsonList;
  }

  /**
   * Converts every time-like field to Solr date format in place, renaming non-_tdt fields so the
   * output field always ends in _tdt or is the timestamp field.
   */
  public static Aggregatable ensureCorrectTimeFormat(String timestampField, Aggregatable document) throws ParseException {
    if (timestampField == null) {
      timestampField = "timestamp_tdt";
    }
    Set<String> fieldNamesSet = document.getFieldNames();
    // Copied to an array because fields are removed and added inside the loop.
    String[] fieldNames = fieldNamesSet.toArray(new String[fieldNamesSet.size()]);

    for (int i = 0; i < fieldNames.length; i++) {
      String fieldName = fieldNames[i];
      String lowercaseFieldname = fieldName.toLowerCase();

      // Matches any name containing time, any _tdt field, or the configured timestamp field.
      if (lowercaseFieldname.contains("time") || lowercaseFieldname.endsWith("_tdt") || fieldName.equals(timestampField)) {
        Object value = document.getFirstFieldValue(fieldName);
        if (null != value) {
          String solrDate;
          // Values that are neither Date nor String are parsed as an empty string.
          String timestamp = "";
          if (value instanceof Date) {
            Date date = (Date) value;
            timestamp = date.toString();
          } else if (value instanceof String) {
            timestamp = (String) value;
          }
          solrDate = dateUtils.parseAndSolrFormat(timestamp);
          document.removeFields(fieldName);
          if (!fieldName.endsWith("_tdt") && !fieldName.equals(timestampField)) {
            fieldName += "_tdt";
            // A click_time field becomes the main timestamp field, e.g. click_time becomes
            // timestamp_tdt.
            if (fieldName.startsWith("click_time")) {
              fieldName = timestampField;
            }
          }
          document.addField(fieldName, solrDate);
        }
      }
    }

    return document;
  }

  /**
   * This is where the main work of processing the input data occurs.
   *
   * @param cooccurrenceMiner the miner that processes each event
   * @param jsonIterator the input events
   * @param maxCacheSize maximum size of the co-occurrence map
   * @return the populated co-occurrence map
   * @throws IOException if reading the input fails
   */
  public LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> generateCooccurrenceMap(
      CooccurrenceMiner cooccurrenceMiner, MappingIterator<Map<CharSequence, Object>> jsonIterator, int maxCacheSize) throws IOException {
    LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap =
        CooccurrenceUtils.getNewCooccurrenceMap(maxCacheSize, cooccurrenceMiner);
    // Any exception for one record is printed and that record skipped; processing continues with
    // the next one.
    while (jsonIterator.hasNextValue()) {
      try {
        Map<CharSequence, Object> eventMap = jsonIterator.nextValue();
        Aggregatable eventDocument = PipelineDocumentUtils.fromMap(eventMap);
        eventDocument = ensureCorrectTimeFormat(timestampField, eventDocument);
        cooccurrenceMiner.processEvent(eventDocument, entityCooccurrenceMap);

        // A dot every 10000 events, and full statistics every 1000000 events on top of the
        // 10000-event log in processEvent.
        if (cooccurrenceMiner.getNumEventsProcessed() % 10000 == 0) {
          System.out.print(".");
          if (cooccurrenceMiner.getNumEventsProcessed() % 1000000 == 0) {
            cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
          }
        }
      } catch (Exception exception) {   // Catch any parsing issues
        System.out.println("Error: " + exception);
      }
    }

    cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
    return entityCooccurrenceMap;
  }

  /**
   * Reads the raw events, then writes the co-occurrence and graph JSON files.
   *
   * @param csvFile the raw events input
   * @param cooccurrenceJSONFile the co-occurrence output
   * @param graphJSONFile the graph output
   * @throws IOException if reading or writing fails
   */
  private void processFiles(File csvFile, File cooccurrenceJSONFile, File graphJSONFile,
      int maxElementsPerField, int maxCacheSize)
      throws IOException {
    LOG.info("Reading raw CSV data from file: " + csvFile);
    MappingIterator<Map<CharSequence, Object>> jsonIterator = JSONUtils.getJSONIteratorFromCSVFile(csvFile);

    LOG.info("About to process events ...");
    LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap =

        generateCooccurrenceMap(cooccurrenceMiner, jsonIterator, maxCacheSize);

    LOG.info("Writing out co-occurrence data to file: " + cooccurrenceJSONFile);
    List<Map<String, Object>> cooccurrenceDocuments =
        getCooccurrenceDocumentsFromMap(entityCooccurrenceMap, maxElementsPerField);
    JSONUtils.writeJSONListToFile(cooccurrenceDocuments, cooccurrenceJSONFile);

    LOG.info("\nWriting out graph data to file: " + graphJSONFile);
    // The graph is built from the same documents that were written to the co-occurrence file.
    EventGraph eventGraph = new EventGraph("timestamp_tdt");
    eventGraph.writeJSONToGraphFile(cooccurrenceDocuments, graphJSONFile);

    cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());

    if (cooccurrenceDocuments.size() > 0) {
      LOG.info("Total co-occurrence entity records generated: " + cooccurrenceDocuments.size());
    }

    // Do some cleanup and gauge final memory usage
    System.gc();
    long memoryUsed = cooccurrenceMiner.getCurrentMemoryUsageInMB();
    LOG.info("Finished. Final memory usage after garbage collection: " + memoryUsed + " MB");
  }
}
