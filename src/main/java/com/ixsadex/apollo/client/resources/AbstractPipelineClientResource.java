/*
 * Declares the JAX-RS operations shared by pipeline-definition resources: listing, reading,
 * creating, replacing and deleting a Pipeline by id, plus starting and stopping a refresh. The
 * interface has no class-level @Path, so every path here is relative to the base path of an
 * extending interface, such as the index-pipeline or query-pipeline resource.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

public interface AbstractPipelineClientResource {
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  Collection<Pipeline> listPipelines() throws RESTError;

  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  Pipeline getPipeline(@PathParam("id") String id) throws RESTError;

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Pipeline createPipeline(Pipeline pipeline) throws RESTError;

  /**
   * When the request carries no If-Match header, the quoted value "-1" is parsed into
   * IfMatchHeader in its place; the PUT on the same path uses the same default.
   */
  @DELETE
  @Path("{id}")
  void deletePipeline(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

  @PUT
  @Path("{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Pipeline createOrUpdatePipeline(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch, Pipeline pipeline) throws RESTError;

  @PUT
  @Path("{id}/refresh")
  void refreshPipeline(@PathParam("id") String id) throws RESTError;

  @DELETE
  @Path("{id}/refresh")
  void stopPipeline(@PathParam("id") String id) throws RESTError;
}
