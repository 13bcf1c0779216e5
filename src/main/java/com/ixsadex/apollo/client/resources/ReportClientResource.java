/*
 * JAX-RS client interface for report endpoints on a collection, all sending and receiving JSON.
 * list returns report names for a collection, run posts a query string to a named report and gets
 * back a list of Bucket values, and getDocuments reads a page of search documents addressed by
 * collection, report name and token path segments.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.Bucket;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("reports")
@Path("/reports")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ReportClientResource {

  @GET
  @Path("{collection}")
  List<String> list(@PathParam("collection") String collection)
    throws Exception, RESTError;

  /**
   * The query string is the request body, because it is the one parameter without a JAX-RS
   * annotation; collection and report name come from the path.
   */
  @POST
  @Path("{collection}/{report}")
  List<Bucket> run(@PathParam("collection") String collection,
    @PathParam("report") String name, String queryString)
    throws Exception, RESTError;

  /**
   * Absent rows and start query parameters default to 10 and 0 under JAX-RS, so a request without
   * them asks for the first ten documents.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}/{report}/{token}")
  SearchAPI.SearchResponse.Response getDocuments(@PathParam("collection") String collection,
    @PathParam("report") String name,
    @PathParam("token") String token,
    @QueryParam("rows") @DefaultValue("10") Integer rows,
    @QueryParam("start") @DefaultValue("0") Integer start)
      throws Exception, RESTError;
}
