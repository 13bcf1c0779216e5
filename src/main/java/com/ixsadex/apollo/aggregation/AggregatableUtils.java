package com.ixsadex.apollo.aggregation;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions of Aggregatable results.
 */
public class AggregatableUtils {

  private AggregatableUtils() {
  }

  /**
   * A new map of field name to value: the value itself for a single value, the list of values
   * otherwise.
   */
  public static Map<String, Object> toMap(Aggregatable aggregatable) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (String name : aggregatable.getFieldNames()) {
      List<Object> values = aggregatable.getFieldValues(name);
      // One value maps to the value itself, so ["a"] gives "a"; no values give an empty list.
      map.put(name, values.size() == 1 ? values.get(0) : values);
    }
    return map;
  }

  /**
   * The document itself if it is one, else a new document with each value added (field "id"
   * becomes the document id).
   */
  public static PipelineDocument toPipelineDocument(Aggregatable aggregatable) {
    // Returned as is, not copied, so changing the document changes the aggregatable.
    if (aggregatable instanceof PipelineDocument) {
      return (PipelineDocument) aggregatable;
    }
    PipelineDocument doc = new PipelineDocument();
    for (String name : aggregatable.getFieldNames()) {
      for (Object value : aggregatable.getFieldValues(name)) {
        doc.addField(name, value);
      }
    }
    return doc;
  }
}
