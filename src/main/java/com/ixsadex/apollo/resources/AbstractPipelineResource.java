/*
 * Serves pipeline definitions over REST: list, read, create, replace and delete against a
 * versioned PipelineStore, plus refresh and stop calls that act on the running pipelines held by
 * the Camel engine. Every write first runs validateStages, which checks each stage's schema and,
 * after resolving stage references, that its type is one the engine knows. Reads attach the store
 * version as an ETag, and create, update and refresh all go through getPipeline, so they set it
 * too. Deleting removes the stored definition and then calls stopPipeline through a cluster client
 * whose interface each subclass supplies.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineStore;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulResource;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPipelineResource extends AbstractResource implements AbstractPipelineClientResource, StatefulResource {

  private static final Logger log = LoggerFactory.getLogger(AbstractPipelineResource.class);

  private final AbstractCamelPipeline<?, ?, ?> camel;
  protected final PipelineStore store;
  protected final SchemaValidator validator;
  protected final ClientComponent clientComponent;

  /**
   * Injected by JAX-RS for the current request; getPipeline writes the ETag to it directly.
   */
  @Context
  private HttpServletResponse response;
  
  public AbstractPipelineResource(
    AbstractCamelPipeline camel,
    PipelineStore store,
    ObjectMapper mapper,
    ServiceInstanceFactory serviceFactory,
    ClientComponent clientComponent
  ) throws Exception{
    
    super(serviceFactory);
    this.camel = camel;
    this.store = store;
    this.clientComponent = clientComponent;
    this.validator = new SchemaValidator(mapper);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Pipeline> listPipelines() throws RESTError {
    return store.getItems();
  }

  @GET
  @Path("{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline getPipeline(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = store.getItem(id);
    if (pipeline.isPresent()) {
      // The store version becomes a weak ETag, e.g. version 3 gives W/"3".
      EntityTag t = new EntityTag(Integer.toString(pipeline.version()), true);
      
      // the ETag header is added directly to the servlet response
      response.addHeader(HttpHeaders.ETAG, t.toString());
      return pipeline.get();
    } else {
      throw new RESTError(
          Status.NOT_FOUND,
          PipelineErrors.UnknownPipeline,
          "Pipeline '" + id + "' does not exist"
      );
    }
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline createPipeline(Pipeline pipeline) throws RESTError {
    // Assign a random ID if the pipeline has none
    if (!pipeline.id.isPresent()) {
      // newId returns a new Pipeline, so the reference has to be reassigned.
      pipeline = pipeline.newId(UUID.randomUUID().toString());
    }

    // Make sure everything coming into the backing store is valid
    this.validateStages(pipeline);

    // Reached only after validateStages has passed, so a rejected pipeline is never stored.
    store.putItem(pipeline.id.get(), pipeline, -99, true);

    // Re-reading returns the stored form and sets its ETag on the response.
    return getPipeline(pipeline.getId());
  }

  @DELETE
  @Path("{id}")
  public void deletePipeline(@PathParam("id") String id,
                             @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
    // The stored item is removed before any node is stopped; if stopping then fails, the
    // definition is already gone and the caller gets a 500.
    if (store.deleteItem(id, ifMatch.toInt())) {

      try {
        // Delete can be initiated from any cluster node - so make sure all cluster nodes kill their pipeline
        Optional<? extends AbstractPipelineClientResource> client = clientComponent.getResourceClient(getClientInterface());
        // If no client is available, Guava's Optional.get throws, which the catch below turns into
        // a 500 PipelineRuntimeError.
        client.get().stopPipeline(id);
      } catch (Exception e) {
        throw new RESTError(Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, 
          "Pipeline " + id + " could not be stopped on all nodes:", e);
      }
    } else {
      // deleteItem returning false, for example when the If-Match value does not pass the store's
      // check, ends here as a 500.
      throw new RESTError(
        Status.INTERNAL_SERVER_ERROR,
        PipelineErrors.Unknown,
        "Pipeline was not deleted"
      );
    }
  }

  /**
   * Subclasses name the client interface used to reach every node when a pipeline is deleted.
   */
  protected abstract Class<? extends AbstractPipelineClientResource> getClientInterface();

  @PUT
  @Path("{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Pipeline createOrUpdatePipeline (
    @PathParam("id") String id,
    @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
    Pipeline pipeline
  ) throws RESTError {

    // A payload id is optional, but when present it must equal the path id; otherwise the request
    // fails with 400.
    if (pipeline.id.isPresent() && !pipeline.id.get().equals(id)) {
      throw new RESTError(Status.BAD_REQUEST, Errors.General, "ID in JSON payload must match ID in URI path");
    }

    // Clobber the ID in the Pipeline with the URI text-parsed ID sent by the user
    pipeline = pipeline.newId(id);

    // Make sure everything coming into the backing store is valid
    this.validateStages(pipeline);

    // The If-Match value goes to putItem together with the validated pipeline.
    store.putItem(id, pipeline, ifMatch.toInt());

    return getPipeline(pipeline.getId());
  }

  @PUT
  @Path("{id}/refresh")
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Stateful(collectAll = true)
  public void refreshPipeline(@PathParam("id") String id) throws RESTError {
    
    // Verify the pipeline exists
    Pipeline pipeline = getPipeline(id);

    // Refresh the Pipeline in the Camel Engine
    try {
      // getPipeline above has already turned an unknown id into a 404, so only stored pipelines
      // reach the engine.
      camel.refreshPipeline(pipeline);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineInitError, "Pipeline could not be refreshed", e);
    }
  }

  @Override
  @DELETE
  @Path("{id}/refresh")
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Stateful(collectAll = true)
  public void stopPipeline(@PathParam("id") String id) throws RESTError {
    try {
      // Only this node's engine drops the pipeline; the stored definition is left untouched.
      camel.removePipeline(id);
    } catch (Exception e) {
      throw new RESTError(Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, "Pipeline could not be stopped", e);
    }
  }

  /**
   * For each stage, in order, the schema check runs first, then any StageRef is resolved, then the
   * type is matched against the engine's known types; the first failure aborts the whole pipeline.
   */
  public void validateStages(Pipeline pipeline) throws RESTError {
    Set<String> validTypes = camel.getStageConfigTypes();

    for (StageConfig initialStageConfig : pipeline.getStages()) {
      validator.validateStageConfig(initialStageConfig);

      // To properly take action, we need to dereference any references to stages to get the actual config representation
      StageConfig stageConfig;
      // A reference carries no usable type of its own, so its target config is loaded and checked
      // instead.
      if (initialStageConfig instanceof StageRef) {
        stageConfig = dereference((StageRef) initialStageConfig);
      } else {
        stageConfig = initialStageConfig;
      }

      String type = stageConfig.getType();
      // A null type is not rejected here; only a non-null type missing from the known set causes a
      // 400.
      if (type != null && !validTypes.contains(type)) {
        throw new RESTError(Status.BAD_REQUEST, Errors.General, "Unknown stage type '" + type + "'. Valid stage types: " + validTypes);
      }
    }
  }

  /**
   * An unknown reference becomes a 404 that lists the valid types, and the message reads the
   * reference's id, so that id must be present.
   */
  protected StageConfig dereference(StageRef stageConfig) throws RESTError {
    try {
      return camel.dereference(stageConfig);
    } catch (AbstractCamelPipeline.UnknownStageException e) {
      throw new RESTError(Status.NOT_FOUND, PipelineErrors.UnknownStage,
        "Could not find stageConfig referenced by '" + stageConfig.getId().get()
        + "'. Make sure the id field refers to a valid stage instance and is of Valid types: " + camel.getStageConfigTypes());
    }
  }
}
