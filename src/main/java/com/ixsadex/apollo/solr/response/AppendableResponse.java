package com.ixsadex.apollo.solr.response;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A response that query stages can add named sections to, in the response's own format.
 */
public interface AppendableResponse {

  /**
   * Adds a section mapping each key to all its values.
   */
  void appendMultiMap(String name, MultivaluedMap<String, String> values);

  /**
   * Adds a section holding the values in order.
   */
  void appendStringList(String name, List<String> values);
}
