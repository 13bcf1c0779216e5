package com.ixsadex.apollo.graphs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.tinkerpop.blueprints.Element;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;

/**
 * Reads graph elements kept as Solr documents.
 */
@Singleton
public class SolrStore {

  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrStore(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * The document with this id in the (apollo or plain Solr) collection, as an element whose
   * properties are the document's fields (a multi-valued field's value is its list). type is the
   * kind of element: "generic" or "vertex" (both read as a vertex). 404 if there is no such
   * document, 400 for another type, 500 if Solr can't be asked.
   */
  public Element getSingleItem(String id, String type, String collection) throws RESTError {
    if (!"generic".equals(type) && !"vertex".equals(type)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Unsupported element type '" + type + "'");
    }
    SolrDocumentList docs;
    try {
      SolrQuery query = new SolrQuery("*:*");
      // The term parser matches the id as one exact term, so characters such as ':' or spaces in
      // it need no escaping.
      query.addFilterQuery("{!term f=" + SolrElement.ID + "}" + id);
      // If several documents share the id, only one of them is returned.
      query.setRows(1);
      docs = searchClusterComponent.getSolrServer(collection).query(query).getResults();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                          "Could not read '" + id + "' from collection '" + collection + "'", e);
    }
    if (docs.isEmpty()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General,
                          "No item '" + id + "' in collection '" + collection + "'");
    }
    Map<String, Object> properties = new HashMap<>();
    for (Map.Entry<String, Object> field : docs.get(0)) {
      properties.put(field.getKey(), field.getValue());
    }
    // type only decides whether the request is accepted; both accepted types give a SolrVertex.
    return new SolrVertex(properties, id);
  }
}
