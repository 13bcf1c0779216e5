/*
 * Index endpoints scoped to a collection and addressed by a pipeline alias instead of a pipeline
 * id. Each endpoint first resolves the alias through the inherited dereferencePipelineAlias. It
 * then checks that the caller may use the matching IndexPipelineClientResource method, and hands
 * the request to an IndexPipelineResource taken from the request's ResourceContext. Two endpoints
 * share the path {alias}/index and differ only in @Consumes. Document-typed bodies arrive as a
 * parsed list, while JSON, CSV and other media arrive as a raw stream.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.rest.ExtraMediaTypes;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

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
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Index Pipeline Profile REST service
 */
@ServiceName(value = "index-profiles")
@Path("/collections/{collection}/index-profiles")
public class IndexProfileResource extends AbstractProfileResource implements IndexProfileClientResource {


  /**
   * Injected by the JAX-RS runtime; getResource on it returns an IndexPipelineResource whose own
   * injections are done by the runtime, so delegation does not need to build one by hand.
   */
  @Context
  private ResourceContext rc;

  @Inject
  public IndexProfileResource(ServiceInstanceFactory serviceFactory, CollectionComponent collectionComponent,
                              ClientComponent clientComponent, MetricRegistry metricRegistry, ObjectMapper mapper,
                              CuratorComponent curatorComponent)
      throws Exception {
    // Passes the "/index-profiles" segment and the shared components up to
    // AbstractProfileResource, which holds the alias handling used by every endpoint here.
    super(serviceFactory, collectionComponent, clientComponent, metricRegistry, mapper, "/index-profiles",
        curatorComponent);
  }

  /**
   * Auditing is on but leaves out request and response bodies, so document content is not written
   * to the audit record.
   */
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST @Path("{alias}/index") @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON,
      "application/vnd.solr-document; qs=0.9"}) @Consumes(
      {"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  public List<PipelineDocument> indexPipelineDocument(
      @PathParam("collection") String collectionId, @PathParam("alias") String pipelineAlias,
      @DefaultValue("false") @QueryParam("simulate") Boolean simulate,
      @DefaultValue("true") @QueryParam("echo") Boolean echo,
      @DefaultValue("false") @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection, @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes, List<PipelineDocument> documents, @Context RequestParams params,
      @Context AuthorizationContext context) throws RESTError, IOException {

    // Resolution happens before any authorization check, so an alias that does not resolve gives
    // 404 even for a caller who lacks permission.
    final Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      // The permission checked is the one for calling indexPipelineDocument on the pipeline
      // resource with (pipelineId, collectionId), so indexing through an alias needs the same
      // right as indexing through the pipeline directly.
      if (context.isAuthorized(IndexPipelineClientResource.class, "indexPipelineDocument",
          new Object[] {pipelineId.get(), collectionId})) {
        final IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
        return pipelineResource
            .indexPipelineDocument(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
                eventsPipeline, eventTypes, documents, params);
      } else {
        // 403 is only reached when the alias resolved; the message names the resolved pipeline id,
        // not the alias.
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General,
            "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    }

    // Reached only when the alias gave no pipeline id, since both authorized and unauthorized
    // branches return or throw.
    throw new RESTError(Response.Status.NOT_FOUND, Errors.General,
        "No Pipeline with alias: '" + pipelineAlias + "'");
  }

  /**
   * Handles the same path as indexPipelineDocument, but for JSON, CSV and other raw bodies that
   * the pipeline resource parses itself from the stream.
   */
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST @Path("{alias}/index") @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON,
      "application/vnd.solr-document; qs=0.9"}) @Consumes(
      {MediaType.APPLICATION_JSON, "text/json", "text/csv", "application/*", "text/*"})
  public List<PipelineDocument> index(
      @PathParam("collection") String collectionId, @PathParam("alias") String pipelineAlias,
      @HeaderParam("Content-Type") MediaType contentType,
      @DefaultValue("false") @QueryParam("simulate") Boolean simulate,
      @DefaultValue("true") @QueryParam("echo") Boolean echo,
      @DefaultValue("false") @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection, @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes, InputStream entityStream,
      @Context RequestParams params, @Context AuthorizationContext context) throws RESTError, IOException {

    final Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      if (context.isAuthorized(IndexPipelineClientResource.class, "indexPipelineDocument",
          new Object[] {pipelineId.get(), collectionId})) {
        final IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);

        if (contentType.isCompatible(ExtraMediaTypes.TEXT_CSV_TYPE)) {
          return pipelineResource
              .indexCsv(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
                  eventsPipeline, eventTypes, params.getFirst("stageId"),
                  Boolean.valueOf(params.getFirst("skipParsing", "false")), params, entityStream);
        } else if (contentType.isCompatible(MediaType.APPLICATION_JSON_TYPE) || contentType
            .isCompatible(ExtraMediaTypes.TEXT_JSON_TYPE)) {
          return pipelineResource
              .indexJson(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
                  eventsPipeline, eventTypes, params.getFirst("stageId"),
                  Boolean.valueOf(params.getFirst("skipParsing", "false")),
                  Boolean.valueOf(params.getFirst("autoDetectFormat", "true")), params, entityStream);
        }

        // Fallback for every other content type, for example application/pdf or text/plain, which
        // goes to indexBytes with the same stageId and skipParsing handling.
        return pipelineResource
            .indexBytes(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
                eventsPipeline, eventTypes, params.getFirst("stageId"),
                Boolean.valueOf(params.getFirst("skipParsing", "false")), params, entityStream);
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General,
            "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    }

    throw new RESTError(Response.Status.NOT_FOUND, Errors.General,
        "No Pipeline with alias: '" + pipelineAlias + "'");
  }


  @POST @Path("{alias}/debug") @Consumes({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON,
      "application/vnd.solr-document; qs=0.9"})
  public IndexPipelineClientResource.IndexPipelineDebugResponse debug(
      @PathParam("collection") String collectionId, @PathParam("alias") String pipelineAlias,
      @DefaultValue("false") @QueryParam("simulate") Boolean simulate,
      @DefaultValue("true") @QueryParam("echo") Boolean echo,
      @DefaultValue("false") @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
      @QueryParam("eventsCollection") String eventsCollection, @QueryParam("eventsPipeline") String eventsPipeline,
      @QueryParam("eventTypes") String eventTypes, List<PipelineDocument> documents, @Context RequestParams params,
      @Context AuthorizationContext context) throws RESTError, IOException {

    final Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);

    if (pipelineId.isPresent()) {
      // Authorization here is checked against debugPipelineDocument, a separate permission from
      // indexPipelineDocument, so a caller may be allowed to index but not to debug, or the
      // reverse.
      if (context.isAuthorized(IndexPipelineClientResource.class, "debugPipelineDocument",
          new Object[] {pipelineId.get(), collectionId})) {
        final IndexPipelineClientResource pipelineResource = rc.getResource(IndexPipelineResource.class);
        return pipelineResource
            .debugPipelineDocument(pipelineId.get(), collectionId, simulate, echo, bufferDocsForSolr, eventsCollection,
                eventsPipeline, eventTypes, documents, params);
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General,
            "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    }

    throw new RESTError(Response.Status.NOT_FOUND, Errors.General,
        "No Pipeline with alias: '" + pipelineAlias + "'");
  }
}
