package com.ixsadex.apollo.service.aggregation.em.events;

import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.service.aggregation.em.cache.URLCache;
import com.ixsadex.apollo.service.aggregation.em.utils.EventTimeUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main cooccurrence finder class which takes an Aggregatable event document
 * and adds the entity cooccurrence events contained within to the supplied
 * cooccurrence map.
 */
public class CooccurrenceMiner implements RemovalListener<CharSequence, Map<CharSequence, EntityFrequency>> {

  /**
   * Runs every event through the session pipeline and counts the entity keys evicted from the
   * co-occurrence cache.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CooccurrenceMiner.class);

  public int maxElementsPerField; // Per entity

  private Sessions sessions;
  private URLCache urlLRUCache;
  private long numEventsProcessed = 0;
  private Runtime runtime = Runtime.getRuntime();
  private int numEntitiesEvicted = 0;
  private String timestampField;

  /**
   * Constructor for CooccurrenceMiner. For more details on the various fields
   * such as caches, session times, etc. will be created and maintained, see the
   * code Sessions.java
   *
   * @param keyFieldNames List of entity fields to consider for
   *                      cooccurrence aggregation
   */
  public CooccurrenceMiner(String timestampField, long maxSessionTimeInSeconds, int maxElementsPerField,
                           List<String> keyFieldNames) {
    this.timestampField = timestampField;
    this.maxElementsPerField = maxElementsPerField;
    // The session cache size is always the default constant; the cache size passed on the command
    // line goes only to the co-occurrence map.
    sessions = new Sessions(maxSessionTimeInSeconds, maxElementsPerField, EventMinerConstants.DEFAULT_MAX_LRU_CACHE_SIZE);
    sessions.setKeyFieldNames(keyFieldNames);
    urlLRUCache = new URLCache(EventMinerConstants.DEFAULT_URL_CACHE_SIZE);
  }

  /**
   * The main function called for each event.
   *
   * @param eventDocument         The aggregatable eventDocument to put through
   *                           the co-occurrence mining pipeline
   * @param entityCooccurrenceMap The co-occurrence map to put this doc on
   * @throws IllegalArgumentException if the parameters passed in are not valid.
   */
  public void processEvent(Aggregatable eventDocument,
                           LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap)
      throws IllegalArgumentException {
    Set<String> eventFieldNames = eventDocument.getFieldNames();
    Map<CharSequence, Object> eventParameterMap = new HashMap<>(eventFieldNames.size());

    // read the event timestamp from the configured timestamp field
    CharSequence eventTimeStamp = EventTimeUtils.getEventTimestamp(timestampField, eventDocument);

    // Field order decides the result: "user_id_s" must be seen for "session_id_s" to be set, or
    // Sessions skips the event.
    for (String key : eventFieldNames) {
      Object value = eventDocument.getFirstFieldValue(key);
      if (value == null) {
        continue;
      }

      // Both "params.query_s" and "query_s" end up under the same key, and the one iterated later
      // overwrites the earlier.
      if (key.startsWith("params.")) {
        key = key.substring("params.".length());
      }

      switch (key) {
        case "user_id_s":
          sessions.storeSessionIDandStartTime(String.valueOf(value), eventTimeStamp, eventParameterMap);
          break;
        case "query_s":
          // Keep the originally passed in query as well
          eventParameterMap.put("original_query_s", value);
          eventParameterMap.put(key, value);
          break;
        case "doc_id_s":
          // convert this doc_id to its canonical form in case multiple doc_ids co-occur with same URL
          String canonicalDocID = urlLRUCache.getCanonicalDocID(eventDocument, String.valueOf(value));
          eventParameterMap.put("doc_id_s", canonicalDocID);
          break;
        case "query_time_tdt":
          try {
            EventTimeUtils.storeSolrDateInMap(key, String.valueOf(value), eventParameterMap);
          } catch (ParseException parseException) {
            // A bad query time fails the whole event rather than dropping only the field.
            throw new IllegalArgumentException(parseException.getMessage());
          }
          break;
        default:
          eventParameterMap.put(key, value);
          break;
      }
    }
    sessions.processSessionEvent(eventParameterMap, entityCooccurrenceMap);
    numEventsProcessed++;

    // Logs statistics every 10000 events, for example at 10000 and 20000.
    if ((numEventsProcessed % 10000L == 0L))
      printStatistics(entityCooccurrenceMap.size());
  }

  public Sessions getSessions() {
    return sessions;
  }

  /**
   * Cache removal callback; counts every eviction of an entity from the co-occurrence map,
   * whatever the cause.
   */
  public void onRemoval(RemovalNotification<CharSequence, Map<CharSequence, EntityFrequency>> notification) {
    CharSequence key = notification.getKey();
    System.out.println("Evicting: " + key);
    numEntitiesEvicted++;
  }

  public long getNumEventsProcessed() {
    return numEventsProcessed;
  }

  public long getCurrentMemoryUsageInMB() {
    long totalMemory = runtime.totalMemory();
    long memoryUsed = totalMemory - runtime.freeMemory();
    // Integer division truncates, so 1.9 MB of use reports as 1.
    memoryUsed = memoryUsed / EventMinerConstants.MB;
    return memoryUsed;
  }

  public void printStatistics(long cooccurrenceMapSize) {
    long memoryUsed = getCurrentMemoryUsageInMB();
    LOG.info("Current Memory usage: " + memoryUsed + " MB\n");
    LOG.info("Total events processed: " + getNumEventsProcessed());
    LOG.info("Total unique sessions detected: " + sessions.getNumUniqueSessions());
    LOG.info("Total users with multiple sessions: " + sessions.getNumUsersWithMultipleSessions());
    LOG.info("Co-occurrence Map Size: " + cooccurrenceMapSize);
    if (numEntitiesEvicted > 0)
      LOG.info("Total entities evicted from LRU cache during run: " + numEntitiesEvicted);

  }
}
