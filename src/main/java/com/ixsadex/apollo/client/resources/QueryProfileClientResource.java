/*
 * Declares the query-profile resource for one collection. It runs a query through the profile
 * {alias} with the request handler {handler}, either by GET with parameters from the injected
 * RequestParams or by form-encoded POST with parameters in a MultivaluedMap. Both forms receive
 * the HTTP headers and the AuthorizationContext and return a WriteableResponse.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

@ServiceName("query-profiles")
@Path("/collections/{collection}/query-profiles")
public interface QueryProfileClientResource extends AbstractProfileClientResource {

  @GET
  @Path("{alias}/{handler}")
  WriteableResponse query(@PathParam("collection") String collection,
                          @PathParam("alias") String profileAlias,
                          @PathParam("handler") String handler,
                          @Context RequestParams params,
                          @Context HttpHeaders httpHeaders,
                          @Context AuthorizationContext authzCtx) throws RESTError, IOException;

  @POST
  @Consumes({"application/x-www-form-urlencoded"})
  @Path("{alias}/{handler}")
  WriteableResponse queryWithPost(@PathParam("collection") String collection,
                                  @PathParam("alias") String profileAlias,
                                  @PathParam("handler") String handler,
                                  @Context HttpHeaders httpHeaders,
                                  @Context AuthorizationContext authzCtx,
                                  MultivaluedMap<String, String> params) throws RESTError, IOException;

}
