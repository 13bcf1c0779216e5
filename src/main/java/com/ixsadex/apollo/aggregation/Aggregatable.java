package com.ixsadex.apollo.aggregation;

import java.util.List;
import java.util.Set;

/**
 * A record of named, multi-valued fields that aggregations read and write.
 */
public interface Aggregatable {

  /**
   * Adds to the values the field already has; setField replaces them all.
   */
  Aggregatable addField(String name, Object value);

  Aggregatable setField(String name, Object value);

  Aggregatable removeFields(String name);

  Set<String> getFieldNames();

  List<Object> getFieldValues(String name);

  Object getFirstFieldValue(String name);

  Aggregatable clear();
}
