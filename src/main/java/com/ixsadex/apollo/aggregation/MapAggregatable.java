package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An Aggregatable over a map of field name to value, where a field with several values holds a
 * List (as in a Solr document read from JSON).
 */
public class MapAggregatable implements Aggregatable {

  private final Map<String, Object> fields;

  public MapAggregatable() {
    this(new LinkedHashMap<String, Object>());
  }

  /**
   * Uses the map as it is, so changes show on both sides.
   */
  public MapAggregatable(Map<String, Object> fields) {
    this.fields = fields;
  }

  public Map<String, Object> asMap() {
    return fields;
  }

  /**
   * A second value turns the field into a list of both.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Aggregatable addField(String name, Object value) {
    Object old = fields.get(name);
    // containsKey tells a field stored as null from a missing one; adding to a null field gives
    // [null, value].
    if (old == null && !fields.containsKey(name)) {
      fields.put(name, value);
    } else if (old instanceof List) {
      // The list is copied, never changed in place, so a list shared with the caller or another
      // map stays as it was.
      List<Object> values = new ArrayList<>((List<Object>) old);
      values.add(value);
      fields.put(name, values);
    } else {
      List<Object> values = new ArrayList<>();
      values.add(old);
      values.add(value);
      fields.put(name, values);
    }
    return this;
  }

  @Override
  public Aggregatable setField(String name, Object value) {
    fields.put(name, value);
    return this;
  }

  @Override
  public Aggregatable removeFields(String name) {
    fields.remove(name);
    return this;
  }

  @Override
  public Set<String> getFieldNames() {
    // The map's own key set: removing a name from it removes the field.
    return fields.keySet();
  }

  /**
   * An empty list for a missing field.
   */
  @Override
  public List<Object> getFieldValues(String name) {
    Object value = fields.get(name);
    if (value == null && !fields.containsKey(name)) {
      return Collections.emptyList();
    }
    if (value instanceof Collection) {
      // A copy: changing the returned list leaves the field as it is.
      return new ArrayList<Object>((Collection<?>) value);
    }
    return Collections.singletonList(value);
  }

  /**
   * Null for a missing field or an empty list.
   */
  @Override
  public Object getFirstFieldValue(String name) {
    Object value = fields.get(name);
    // An empty list gives null, just as a missing field does.
    if (value instanceof Collection) {
      Collection<?> values = (Collection<?>) value;
      return values.isEmpty() ? null : values.iterator().next();
    }
    return value;
  }

  @Override
  public Aggregatable clear() {
    fields.clear();
    return this;
  }

  @Override
  public String toString() {
    return fields.toString();
  }
}
