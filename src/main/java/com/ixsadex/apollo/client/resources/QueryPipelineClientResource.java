/*
 * Declares the query-pipeline resource: it inherits pipeline CRUD and refresh, and adds query
 * execution through pipeline {id} against a collection and a request handler named by the last
 * path segment. The GET form gets its query parameters from an injected RequestParams, while the
 * POST form reads them from a form-encoded body as a MultivaluedMap. Both also receive the HTTP
 * headers and the AuthorizationContext and return a WriteableResponse of any application or text
 * type.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

@Path("/query-pipelines")
@ServiceName("query-pipelines")
public interface QueryPipelineClientResource extends AbstractPipelineClientResource {

  @GET
  @Path("{id}/collections/{collection}/{handler}")
  @Produces({"application/*", "text/*"})
  WriteableResponse query(@PathParam("id") String id,
                          @PathParam("collection") String collection,
                          @PathParam("handler") String handler,
                          @Context RequestParams params,
                          @Context HttpHeaders httpHeaders,
                          @Context AuthorizationContext authzCtx) throws RESTError, IOException;

  @POST
  @Path("{id}/collections/{collection}/{handler}")
  @Consumes({"application/x-www-form-urlencoded"})
  @Produces({"application/*", "text/*"})
  WriteableResponse queryWithPost(@PathParam("id") String id,
                                  @PathParam("collection") String collection,
                                  @PathParam("handler") String handler,
                                  @Context HttpHeaders httpHeaders,
                                  @Context AuthorizationContext authzCtx,
                                  MultivaluedMap<String,String> params) throws RESTError, IOException;

  /**
   * As in the index-pipeline resource, the literal status segment takes precedence over the
   * inherited {id} template for GET.
   */
  @GET
  @Path("status")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  ServiceStatus.ServiceStatusSet getStatus();

}
