/*
 * Declares the index-profile resource, scoped to one collection by the {collection} template in
 * its base path, that indexes documents through a profile named by {alias}. Two POST methods share
 * {alias}/index: one takes documents already parsed as ixsadex or Solr documents, the other takes
 * a raw stream with its Content-Type, and JAX-RS picks between them by the more specific
 * media-type match. A debug endpoint returns the pipeline resource's debug response type. Each
 * method also receives an AuthorizationContext injected from the request context.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@ServiceName("index-profiles")
@Path("/collections/{collection}/index-profiles")
public interface IndexProfileClientResource extends AbstractProfileClientResource {
  /**
   * Here bufferDocsForSolr defaults to false, whereas the pipeline resource leaves it null when
   * absent; there is no stageId or skipParsing parameter.
   */
  @POST
  @Path("{alias}/index")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON,"application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> indexPipelineDocument(@PathParam("collection") String collection,
                                               @PathParam("alias") String profileAlias,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> docs,
                                               @Context RequestParams requestParams,
                                               @Context AuthorizationContext authzCtx) throws RESTError, IOException;

  @POST
  @Path("{alias}/index")
  @Consumes({"application/json","text/json","text/csv","application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> index(@PathParam("collection") String collection,
                               @PathParam("alias") String profileAlias,
                               @HeaderParam("Content-Type") MediaType contentType,
                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                               @QueryParam("eventsCollection") String eventsCollection,
                               @QueryParam("eventsPipeline") String eventsPipeline,
                               @QueryParam("eventTypes") String eventTypes,
                               InputStream body,
                               @Context RequestParams requestParams,
                               @Context AuthorizationContext authzCtx) throws RESTError, IOException;

  /**
   * Reuses the debug response type of the pipeline resource. It consumes ixsadex-document or
   * JSON, not solr-document as the pipeline debug endpoint does.
   */
  @POST
  @Path("{alias}/debug")
  @Consumes({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document; qs=0.9"})
  IndexPipelineClientResource.IndexPipelineDebugResponse debug(@PathParam("collection") String collection,
                                               @PathParam("alias") String profileAlias,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") @DefaultValue("false") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> docs,
                                               @Context RequestParams requestParams,
                                               @Context AuthorizationContext authzCtx) throws RESTError, IOException;
}
