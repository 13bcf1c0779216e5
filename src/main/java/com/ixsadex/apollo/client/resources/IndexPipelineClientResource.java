/*
 * Declares the index-pipeline resource: it inherits pipeline CRUD and refresh from
 * AbstractPipelineClientResource and adds endpoints that push documents through a pipeline into a
 * collection. Four POST methods share {id}/collections/{collection}/index and differ only in
 * @Consumes, so JAX-RS picks one by the request's Content-Type: CSV, JSON, already-parsed pipeline
 * documents, or any other application or text type. A debug endpoint takes parsed documents and
 * returns per-stage results in the nested types, and a status endpoint reports service state.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The interface-level path also prefixes the inherited methods, so for example getPipeline answers
 * GET /index-pipelines/{id}.
 */
@Path("/index-pipelines")
@ServiceName("index-pipelines")
public interface IndexPipelineClientResource extends AbstractPipelineClientResource {

  /**
   * The "; qs=0.9" on the solr-document type lowers its server-side preference, so the ixsadex
   * or JSON forms win when the client accepts several. simulate defaults false and echo true;
   * bufferDocsForSolr has no default and may be null.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"text/csv"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON,"application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> indexCsv(@PathParam("id") String id,
                                  @PathParam("collection") String collection,
                                  @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                  @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                  @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                  @QueryParam("eventsCollection") String eventsCollection,
                                  @QueryParam("eventsPipeline") String eventsPipeline,
                                  @QueryParam("eventTypes") String eventTypes,
                                  @QueryParam("stageId") String stageId,
                                  @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                  @Context RequestParams requestParams,
                                  InputStream body) throws RESTError, IOException;

  /**
   * This is the only raw-body variant with autoDetectFormat, which defaults to true; like the
   * others, its body arrives unparsed as a stream.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({MediaType.APPLICATION_JSON,"text/json"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON,"application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> indexJson(@PathParam("id") String id,
                                   @PathParam("collection") String collection,
                                   @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                   @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                   @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                   @QueryParam("eventsCollection") String eventsCollection,
                                   @QueryParam("eventsPipeline") String eventsPipeline,
                                   @QueryParam("eventTypes") String eventTypes,
                                   @QueryParam("stageId") String stageId,
                                   @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                   @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
                                   @Context RequestParams requestParams,
                                   InputStream body) throws RESTError, IOException;


  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/*", "text/*"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON,"application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> indexBytes(@PathParam("id") String id,
                                    @PathParam("collection") String collection,
                                    @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                    @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                    @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                    @QueryParam("eventsCollection") String eventsCollection,
                                    @QueryParam("eventsPipeline") String eventsPipeline,
                                    @QueryParam("eventTypes") String eventTypes,
                                    @QueryParam("stageId") String stageId,
                                    @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                    @Context RequestParams requestParams,
                                    InputStream body) throws RESTError, IOException;

  /**
   * Unlike the raw-body variants, it receives a list that a JAX-RS provider has already
   * deserialized, and so it has no stageId, skipParsing or autoDetectFormat parameter.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document",MediaType.APPLICATION_JSON,"application/vnd.solr-document; qs=0.9"})
  List<PipelineDocument> indexPipelineDocument(@PathParam("id") String id,
                                               @PathParam("collection") String collection,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> docs,
                                               @Context RequestParams params) throws RESTError, IOException;

  /**
   * Takes the same parameters as indexPipelineDocument but on the debug path, and returns an
   * IndexPipelineDebugResponse instead of a flat document list.
   */
  @POST
  @Path("{id}/collections/{collection}/debug")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document", MediaType.APPLICATION_JSON, "application/vnd.solr-document; qs=0.9"})
  IndexPipelineDebugResponse debugPipelineDocument(@PathParam("id") String id,
                                               @PathParam("collection") String collection,
                                               @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                               @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                               @QueryParam("bufferDocsForSolr") Boolean bufferDocsForSolr,
                                               @QueryParam("eventsCollection") String eventsCollection,
                                               @QueryParam("eventsPipeline") String eventsPipeline,
                                               @QueryParam("eventTypes") String eventTypes,
                                               List<PipelineDocument> docs,
                                               @Context RequestParams params) throws RESTError, IOException;

  /**
   * The literal segment status outranks the {id} template in JAX-RS matching, so GET status
   * reaches this method rather than getPipeline with an id of "status".
   */
  @GET
  @Path("status")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  ServiceStatus.ServiceStatusSet getStatus();

  /**
   * With NON_EMPTY inclusion, a null or empty stages or output list is left out of the serialized
   * JSON rather than written as null or [].
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
  class IndexPipelineDebugResponse {
    public List<StageConfig> stages;
    /**
     * Entries that pair a stage with its context, error and documents.
     */
    public List<StageAndDocs> output;
  }

  /**
   * Result entry for one stage: its type and id, a context map, an error string and a document
   * list.
   */
  class StageAndDocs {
    public String stageType;
    public String stageId;
    public Map<String, Object> context;
    public String error;
    /**
     * Starts as an empty list, so code that fills it can add documents without a null check.
     */
    public List<PipelineDocument> docs = new ArrayList<>();
  }
}
