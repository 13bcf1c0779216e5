/*
 * Declares stage calls in two groups under the path of each extending interface. Read-only schemas
 * sit under schema and are keyed by stage type. Stage instances sit under instances and are keyed
 * by id: they can be listed, optionally narrowed by the type query parameter, read, created with
 * POST, written to a chosen id with PUT, or deleted. Writes and deletes carry an If-Match header,
 * bound as an IfMatchHeader.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Collection;
import java.util.Map;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Stage schemas and stage instance CRUD, shared by the index and query stage services.
 */
public interface AbstractStageClientResource {

  @GET
  @Path("schema")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, ObjectType> listStageSchemas() throws RESTError;

  @GET
  @Path("schema/{type}")
  @Produces(MediaType.APPLICATION_JSON)
  ObjectType getStageSchema(@PathParam("type") String type) throws RESTError;

  /**
   * A missing type query parameter reaches the method as null.
   */
  @GET
  @Path("instances")
  @Produces(MediaType.APPLICATION_JSON)
  Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError;

  @GET
  @Path("instances/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  StageConfig getStageInstance(@PathParam("id") String id) throws RESTError;

  /**
   * When a request has no If-Match header, JAX-RS converts the default string into the
   * IfMatchHeader, so the parameter is filled either way.
   */
  @DELETE
  @Path("instances/{id}")
  void deleteStageInstance(@PathParam("id") String id,
                           @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

  /**
   * Unlike createStage, the caller picks the id in the path. The body and the returned StageConfig
   * are both JSON.
   */
  @PUT
  @Path("instances/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  StageConfig createOrUpdateStageInstance(@PathParam("id") String id,
                                          @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                          StageConfig stage) throws RESTError;

  @POST
  @Path("instances")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  StageConfig createStage(StageConfig stageConfig) throws RESTError;
}
