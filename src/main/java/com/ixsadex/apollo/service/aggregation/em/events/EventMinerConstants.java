package com.ixsadex.apollo.service.aggregation.em.events;

/**
 * Contains constants used by multiple classes in this package, as well as the
 * names of the aggregation job parameters.
 */
public class EventMinerConstants {

  /**
   * Default number of sessions, and of users, kept in the session LRU caches.
   */
  public static final int DEFAULT_MAX_LRU_CACHE_SIZE = 25000;
  public static final int DEFAULT_MAX_ELEMENTS_PER_FIELD = 10;
  public static final long DEFAULT_MAX_SESSION_TIME_IN_SECONDS = 5 * 60; // 5
  // minutes
  public static final int UNLIMITED_ITEMS = -1;

  public static final String MAX_SESSION_TIME_PARAMETER = "maxSessionTime";
  public static final String MAX_ELEMENTS_PER_FIELD_PARAMETER = "maxElementsPerField";
  public static final String MAX_CACHE_SIZE_PARAMETER = "maxCacheSize";
  public static final String KEY_FIELD_NAMES_PARAMETER = "keyFieldNames";
  public static final int DEFAULT_URL_CACHE_SIZE = 10000;

  /**
   * Bytes in one mebibyte, used to turn Runtime memory figures into MB.
   */
  public static final int MB = 1024 * 1024;
}
