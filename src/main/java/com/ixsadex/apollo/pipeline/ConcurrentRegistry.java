/*
 * Serves Camel's bean lookups from this map itself. Name lookups read one entry, and type lookups
 * scan every entry and keep the instances of the type. The older lookup methods delegate to the
 * newer ones, so both give the same answers.
 */
package com.ixsadex.apollo.pipeline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.spi.Registry;

/**
 * Camel bean registry backed by a ConcurrentHashMap, so routes can be added while others run.
 */
public class ConcurrentRegistry extends ConcurrentHashMap<String, Object> implements Registry {

  @Override
  public Object lookupByName(String name) {
    return get(name);
  }

  /**
   * A bean of another type is treated as absent.
   */
  @Override
  public <T> T lookupByNameAndType(String name, Class<T> type) {
    Object bean = get(name);
    return type.isInstance(bean) ? type.cast(bean) : null;
  }

  @Override
  public <T> Map<String, T> findByTypeWithName(Class<T> type) {
    // Builds a new map on each call, so the caller may change it; entries added during the scan
    // may or may not be seen.
    Map<String, T> found = new HashMap<>();
    for (Map.Entry<String, Object> entry : entrySet()) {
      if (type.isInstance(entry.getValue())) {
        found.put(entry.getKey(), type.cast(entry.getValue()));
      }
    }
    return found;
  }

  @Override
  public <T> Set<T> findByType(Class<T> type) {
    // Beans equal to one another collapse into one set element.
    return new HashSet<>(findByTypeWithName(type).values());
  }

  @Override
  public Object lookup(String name) {
    return lookupByName(name);
  }

  @Override
  public <T> T lookup(String name, Class<T> type) {
    return lookupByNameAndType(name, type);
  }

  @Override
  public <T> Map<String, T> lookupByType(Class<T> type) {
    return findByTypeWithName(type);
  }
}
