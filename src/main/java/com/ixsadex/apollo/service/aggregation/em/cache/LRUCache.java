package com.ixsadex.apollo.service.aggregation.em.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the least recently used one when full. Not
 * thread-safe; callers wrap it with Collections.synchronizedMap.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

  private final int maxSize;

  public LRUCache(int maxSize) {
    // Access order: get() moves an entry to the end, so the eldest is the least recently used.
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Checked after every insert. With maxSize 2: put a, put b, get a, put c evicts b. With
    // maxSize 0 nothing stays.
    return size() > maxSize;
  }
}
