/*
 * JAX-RS client interface under /searchLogs with two JSON POST endpoints: one sends a
 * SearchLogSolrEvent for a collection, the other delivers a Feature change to the fixed _changed
 * path.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.SearchLogSolrEvent;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ServiceName("searchLogs")
@Path("/searchLogs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SearchLogsClientResource {


  @POST
  @Path("{collection}/searchlog")
  void searchLogs(@PathParam("collection") String collection, SearchLogSolrEvent SearchLogSolrEvent)
      throws RESTError;


  /**
   * The _changed path has no collection segment, so this call is not tied to any collection.
   */
  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  void changeCallback(Feature change) throws RESTError;
}
