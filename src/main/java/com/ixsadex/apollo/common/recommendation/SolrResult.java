package com.ixsadex.apollo.common.recommendation;

import com.ixsadex.apollo.graphs.SolrElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Solr document as a graph element: its fields are the element's properties (a multi-valued
 * field's value is its list), its id the document's entity_id_s (a random id without one).
 */
public class SolrResult extends SolrElement {

  public SolrResult() {
    // Starts with an empty map that keeps insertion order, so the id is a random one.
    this(new LinkedHashMap<String, Object>());
  }

  /**
   * The map is used as is, not copied.
   */
  public SolrResult(Map<String, Object> fields) {
    // The id is read from the map once, here, so a later put of entity_id_s does not change it.
    super(fields, getElementID(fields));
  }

  /**
   * The live map, not a copy: changes made through it change this result.
   */
  public Map<String, Object> getFields() {
    return properties;
  }

  public boolean containsKey(String field) {
    return properties.containsKey(field);
  }

  public Object getFieldValue(String field) {
    return properties.get(field);
  }

  public void put(String field, Object value) {
    properties.put(field, value);
  }

  public void removeField(String field) {
    properties.remove(field);
  }
}
