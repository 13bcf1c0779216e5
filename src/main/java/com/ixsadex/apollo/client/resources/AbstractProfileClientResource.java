/*
 * Declares the REST calls on the profiles of one collection: list them all as a map of String to
 * String, read one, put one and delete one. Each call is addressed by the collection, and every
 * call except the listing also takes the alias under it. Every method can fail with RESTError or
 * IOException.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Per-collection aliases (profiles) that name a pipeline; the collection comes from the path of the
 * extending interface.
 */
public interface AbstractProfileClientResource {

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, String> listProfiles(@PathParam("collection") String collection) throws RESTError, IOException;

  @GET
  @Path("{alias}")
  @Produces(MediaType.APPLICATION_JSON)
  String getProfile(@PathParam("collection") String collection,
                    @PathParam("alias") String profileAlias) throws RESTError, IOException;

  /**
   * The pipeline id is sent as the JSON request body, and the alias goes in the path.
   */
  @PUT
  @Path("{alias}")
  @Consumes(MediaType.APPLICATION_JSON)
  void addProfile(@PathParam("collection") String collection,
                  @PathParam("alias") String profileAlias,
                  String pipelineId) throws RESTError, IOException;

  @DELETE
  @Path("{alias}")
  void removeProfile(@PathParam("collection") String collection,
                     @PathParam("alias") String profileAlias) throws RESTError, IOException;
}
