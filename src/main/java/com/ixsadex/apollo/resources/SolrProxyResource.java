/*
 * Forwards a GET for a collection's Solr request handler to the Solr instance that serves that
 * collection, and returns Solr's response. The collection component resolves the collection id to
 * its model, and the model's Solr name forms the path. The search cluster component supplies the
 * base URL of the collection's Solr client. The inherited proxyGetRequest performs the request
 * with the caller's headers and query parameters.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.RequestParams;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Passes requests to a collection's request handler in its Solr and Solr's answer back as it is.
 * Sub-queries are authorized as calls of proxyRequestToSolr.
 */
@ServiceName("solr")
@Path("/solr")
public class SolrProxyResource extends AbstractProxyResource {

  /**
   * Resolves a collection id to its model; the proxied path uses the model's solrParams.name
   * rather than the id from the URL.
   */
  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrProxyResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore historyStore,
                           ConfigurationComponent config, ClientComponent client, ServletContext context,
                           CollectionComponent collectionComponent,
                           SearchClusterComponent searchClusterComponent) throws Exception {
    super(serviceRegistry, historyStore, config, client, context);
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * GET solr/{collection}/{handler}?params: the handler (e.g. "select") of the collection's Solr
   * collection with the same parameters and headers; 404 for an unknown collection.
   */
  @GET
  @Path("{collection}/{handler}")
  @Produces(MediaType.WILDCARD)
  public Response proxyRequestToSolr(@PathParam("collection") String collectionId,
                                     @PathParam("handler") String handler,
                                     @Context HttpHeaders headers,
                                     @Context RequestParams params) throws RESTError, Exception {
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    // The lookup comes before the Solr client lookup, so an unknown id gives a 404 and never
    // reaches the search cluster component.
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
    }
    // Only the client's base URL is used; the request itself goes through proxyGetRequest, not
    // through the Solr client.
    String baseUrl = searchClusterComponent.getSolrClientForCollection(collectionId).getBaseUri();
    // Builds the path relative to the base URL. For example, collection "products" with
    // solrParams.name "products_v2" and handler "select" becomes "products_v2/select" on that
    // Solr.
    return proxyGetRequest(baseUrl, collection.get().solrParams.name + "/" + handler, headers, params);
  }
}
