package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.rest.RequestParams;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * Query stage client. Stage CRUD operations come from the parent interface.
 */
@Path("/query-stages")
@ServiceName("query-stages")
public interface QueryStageClientResource extends AbstractStageClientResource {

  /**
   * Runs the given stage config once on a request made of this call's parameters and headers,
   * with the collection (if given) in the pipeline context.
   */
  @POST
  @Path("test")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  QueryRequestAndResponse testStage(@QueryParam("collection") String collectionId,
                                    StageConfig stageConfig,
                                    @Context RequestParams params,
                                    @Context HttpHeaders headers) throws RESTError;

  /**
   * Same as testStage with a stored stage instance.
   */
  @GET
  @Path("instances/{id}/test")
  @Produces(MediaType.APPLICATION_JSON)
  QueryRequestAndResponse testStageInstance(@PathParam("id") String id,
                                            @QueryParam("collection") String collection,
                                            @Context RequestParams params,
                                            @Context HttpHeaders headers) throws RESTError;
}
