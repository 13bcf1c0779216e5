/*
 * Declares the index-stage resource under /index-stages, adding to the inherited stage operations
 * a POST to instances/{id}/{collection}/test that takes documents for a stage instance and
 * collection and returns a document list.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/index-stages")
@ServiceName("index-stages")
public interface IndexStageClientResource extends AbstractStageClientResource {
  /**
   * Although it accepts any application or text type, the body is bound as a List of
   * PipelineDocument, so a provider must be able to read that type from the format sent.
   */
  @POST
  @Path("instances/{id}/{collection}/test")
  @Consumes({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON})
  List<PipelineDocument> testStage(@PathParam("id") String stageId,
                                   @PathParam("collection") String collectionId,
                                   List<PipelineDocument> docs) throws RESTError, IOException;
}
