package com.ixsadex.apollo.service.aggregation.em.events;

import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.service.aggregation.em.cache.LRUCache;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.EventTimeUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for session and user tracking for entity or query
 * cooccurrences.
 */
public class Sessions {
  /**
   * Groups events into sessions per user and adds each session's entity counts to the
   * co-occurrence map.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Sessions.class);

  public int maxElementsPerField; // Per entity

  private List<String> keyFieldNames = FieldUtils.DEFAULT_KEY_FIELD_NAMES;
  private long maxSessionTimeInSeconds = EventMinerConstants.DEFAULT_MAX_SESSION_TIME_IN_SECONDS;
  private int entityFrequencyMapMaxSize;
  private long numUniqueSessions = 0;
  private long numUsersWithMultipleSessions = 0;

  private Map<CharSequence, Map<CharSequence, EntityFrequency>> sessionLRUCache;
  private Map<CharSequence, Object> userLRUCache;

  /**
   * Constructor for Sessions.
   *
   * @param maxSessionTimeInSeconds The maximum session time to keep cached
   * @param maxElementsPerField     The maximum number of entities (per item
   *                                type) to process for the current session
   * @param maxSessionCacheSize     The maximum number of sessions kept in the
   *                                session LRU cache
   */
  public Sessions(long maxSessionTimeInSeconds, int maxElementsPerField, int maxSessionCacheSize) {
    this.maxSessionTimeInSeconds = maxSessionTimeInSeconds;
    // Maps each session UUID to its entity frequency map; the oldest sessions drop out past
    // maxSessionCacheSize.
    sessionLRUCache = Collections.synchronizedMap(new LRUCache<CharSequence, Map<CharSequence, EntityFrequency>>(maxSessionCacheSize)); // session
    // IDs
    // to
    // entity
    // Frequency
    // map
    userLRUCache = Collections.synchronizedMap(new LRUCache<CharSequence, Object>(EventMinerConstants.DEFAULT_MAX_LRU_CACHE_SIZE));

    this.maxElementsPerField = maxElementsPerField;

    if (this.maxElementsPerField == EventMinerConstants.UNLIMITED_ITEMS)
      entityFrequencyMapMaxSize = 1000; // Fixed size when the number of
      // elements is unlimited
    else
      entityFrequencyMapMaxSize = this.maxElementsPerField * 3; // Allows a
    // slightly higher
    // entity count
    // for certain
    // field keys to
    // contribute nuance
  }

  public void setKeyFieldNames(List<String> fieldNames) {
    keyFieldNames = fieldNames;
  }

  public long getNumUniqueSessions() {
    return numUniqueSessions;
  }

  public long getNumUsersWithMultipleSessions() {
    return numUsersWithMultipleSessions;
  }

  /**
   * Given a user session, processes that session and adds the entity-pair
   * coccurrences to a cooccurrence map for later analysis.
   *
   * @param eventParameterMap     A parameter map on this session containing
   *                              session ID, start time and entities
   * @param entityCooccurrenceMap The co-occurrence map to put resulting data on
   */
  public void processSessionEvent(Map<CharSequence, Object> eventParameterMap,
                                  LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap) {
    // The session id is set only by storeSessionIDandStartTime, so events without a user id are
    // skipped here.
    String UUIDString = (String) eventParameterMap.get("session_id_s");
    if (UUIDString == null) {
      LOG.warn("Event cannot be used in session, skipping: " + eventParameterMap);
      return;
    }
    CharSequence sessionUUID = BytesCharSequence.of(UUIDString);
    String startTimeField = "timestamp_tdt";

    // Check the session LRU cache to see if we already have any associated
    // data for this session;
    // if not, add this session ID as a new entry
    Map<CharSequence, EntityFrequency> entityFrequencyMap = Collections.synchronizedMap(new LRUCache<CharSequence, EntityFrequency>(entityFrequencyMapMaxSize));

    // Check to see if we have seen this session before or not ...
    if (sessionLRUCache.containsKey(sessionUUID)) {
      entityFrequencyMap = sessionLRUCache.get(sessionUUID);
    } else {
      // add this UUID to the sessionLRUCache as a new entry
      sessionLRUCache.put(sessionUUID, entityFrequencyMap);
    }

    // The counts accumulate across the session, so each event re-adds the session's entire history
    // to the co-occurrence counts.
    boolean badOrMissingElementInSession = updateEventEntityFrequencies(entityFrequencyMap, eventParameterMap);

    if (!badOrMissingElementInSession) {
      // An empty start time, whether missing or unparsable, marks the session bad and skips the
      // co-occurrence update.
      String sessionStartTime = "";
      // We also need to add the start time
      try {
        sessionStartTime = EventTimeUtils.getEventTimestamp(eventParameterMap, startTimeField);
      } catch (ParseException parseException) {
        LOG.error(parseException.toString());
      }

      if (null != sessionStartTime && !sessionStartTime.equals("")) {
        EntityFrequency startTimestamp = new EntityFrequency(sessionStartTime, 1, startTimeField);
        // The start time is stored as a pseudo-entity, so the session's start takes part in the
        // co-occurrence pairs.
        CharSequence entityKey = BytesCharSequence.of(EntityFrequency.generateKey(sessionStartTime, startTimeField));
        entityFrequencyMap.put(entityKey, startTimestamp);
      } else {
        badOrMissingElementInSession = true;
      }

      if (!badOrMissingElementInSession) // Only update the cooccurrence map if
      // everything is A-OK
        CooccurrenceUtils.updateCooccurrenceCounts(entityFrequencyMap, entityCooccurrenceMap);
    }
  }

  /**
   * Adds or updates event data given an event parameter map by each usable
   * {field name, value} pair
   *
   * @param eventParameterMap The map containing arbitrary {field name, value}
   *                          pairs
   */
  private boolean updateEventEntityFrequencies(Map<CharSequence, EntityFrequency> entityFrequencyMap,
                                               Map<CharSequence, Object> eventParameterMap) {
    String entity;
    boolean badOrMissingElementInSession = false;

    for (String field : keyFieldNames) {
      // A key field holding something other than a String throws ClassCastException here.
      entity = (String) eventParameterMap.get(field);
      if (null != entity && !entity.equals("")) { // only extract entity events in session

        if (field.equals("query_s")) {
          entity = QueryUtils.getCanonicalForm(entity);
        }
        // A query whose canonical form is empty marks the event bad; a missing field does not.
        if (null != entity && !entity.equals("")) {
          CharSequence entityKey = BytesCharSequence.of(EntityFrequency.generateKey(entity, field));
          if (entityFrequencyMap.containsKey(entityKey)) {
            // The containsKey and get pair is not atomic; an eviction between them would make get
            // return null.
            entityFrequencyMap.get(entityKey).incrementAndGet();
          } else /* need to add a new relationship */ {
            EntityFrequency entityFrequency = new EntityFrequency(entity, 1, field);
            entityFrequencyMap.put(entityKey, entityFrequency);
          }
        } else {
          badOrMissingElementInSession = true;
        }
      }
    }
    return badOrMissingElementInSession;
  }

  /**
   * Updates the user LRU cache map if required with the given userID and
   * eventTimeStamp; updates the session ID to be used as <userID> + '-' +
   * <start_time> and updates the eventParameterMap with this sessionID and
   * start time ...
   *
   * @param userID            The user ID in question
   * @param eventTimeStamp    The event time
   * @param eventParameterMap The event parameter map to update with the session
   *                          info
   * @throws IllegalArgumentException if the parameters passed in are not valid.
   */
  public void storeSessionIDandStartTime(CharSequence userID, CharSequence eventTimeStamp,
                                         Map<CharSequence, Object> eventParameterMap) throws IllegalArgumentException {
    CharSequence solrDate;
    eventParameterMap.put("user_id_s", userID);
    // The raw user id goes into the event map, while the cache key is the BytesCharSequence form.
    userID = BytesCharSequence.of(userID);

    try {
      // Check to see if we have seen this userID before
      if (!userLRUCache.containsKey(userID)) {
        // The first event from a user starts a session, and its time becomes the session start.
        solrDate = EventTimeUtils.storeSolrDateInMap(userID, eventTimeStamp, userLRUCache);
        numUniqueSessions++;
      } else {
        // Current session maybe expired. Need to check if we are in a
        // different session or not ...
        solrDate = (CharSequence) userLRUCache.get(userID);

        // A gap beyond maxSessionTimeInSeconds from the session start, not from the last event,
        // starts a new session; the start is reset only then.
        if (!EventTimeUtils.withinTimeWindow(eventTimeStamp.toString(), solrDate.toString(), maxSessionTimeInSeconds)) {
          solrDate = EventTimeUtils.storeSolrDateInMap(userID, eventTimeStamp, userLRUCache);
          numUsersWithMultipleSessions++;
          numUniqueSessions++;
        }
      }
    } catch (ParseException parseException) {
      throw new IllegalArgumentException(parseException.getMessage());
    }

    // Create the session ID based on the user ID + session start time
    String sessionID = userID + "-" + solrDate;
    String sessionUUID = UUIDUtils.getUUIDString(sessionID);
    eventParameterMap.put("session_id_s", sessionUUID);
    // This overwrites the event's own timestamp with the session start time.
    eventParameterMap.put("timestamp_tdt", solrDate);
  }
}
