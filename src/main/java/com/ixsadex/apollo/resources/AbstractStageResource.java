/*
 * Serves REST endpoints for stage configurations: JSON schemas generated from the pipeline's
 * config classes, and reading, creating, replacing and deleting stage instances kept in a
 * StageConfigStore. Each write runs in the same order: settle the ID, call validateStage, then
 * write to the store. It then re-reads the item through getStageInstance, so the response holds
 * the stored state and a weak ETag built from its version. Replace and delete pass the If-Match
 * header to the store as an int; when the header is absent, the quoted default "-1" is used.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.AbstractStageClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for the Pipeline Resources.
 * <p/>
 * This keeps common methods e.g. CRUD of stages in one place.
 */
public abstract class AbstractStageResource extends AbstractResource implements AbstractStageClientResource {
  protected static final Logger LOG = LoggerFactory.getLogger(AbstractStageResource.class);

  protected final AbstractCamelPipeline<?, ?, ?> camel;
  protected final StageConfigStore store;
  protected final ObjectMapper mapper;
  protected final SchemaValidator validator;
  /**
   * Injected per request by JAX-RS; getStageInstance writes the ETag header here, so both create
   * methods emit that header too because they return through it.
   */
  @Context
  private HttpServletResponse httpServletResponse;

  protected AbstractStageResource(final AbstractCamelPipeline camel,
      final StageConfigStore store, final ObjectMapper mapper, final ServiceInstanceFactory serviceFactory) throws Exception {
    super(serviceFactory);
    this.camel = camel;
    this.store = store;
    this.mapper = mapper;
    // Built from the same mapper that reads and writes stage configs, so validation sees the JSON
    // form the rest of the resource uses.
    validator = new SchemaValidator(mapper);
  }

  /**
   * List Stage Schemas
   */
  @GET
  @Path("schema")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, ObjectType> listStageSchemas() throws RESTError {
    // LinkedHashMap keeps the schemas in the order getStageTypes yields the types.
    Map<String, ObjectType> schemas = new LinkedHashMap<>();
    for (String type : camel.getStageTypes()) {
      schemas.put(type, SchemaGenerator.processObject(camel.getStageConfigForType(type)));
    }
    return schemas;
  }

  /**
   * Get the schema of one stage type
   */
  @GET
  @Path("schema/{type}")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getStageSchema(@PathParam("type") String type) throws RESTError {
    Class<? extends StageConfig> clazz = camel.getStageConfigForType(type);
    // A type with no registered config class is reported as 404 rather than passed to the schema
    // generator.
    if (clazz == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "No such stage type");
    } else {
      return SchemaGenerator.processObject(camel.getStageConfigForType(type));
    }
  }

  /**
   * List Stages
   */
  @GET
  @Path("instances")
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<StageConfig> listStageInstances(@QueryParam("type") String type) throws RESTError {
    Collection<StageConfig> stages;
    // A missing or empty type query parameter lists every stored stage regardless of type.
    if (type == null || type.isEmpty()) {
      stages = store.getItems();
    } else {
      stages = store.getStageConfigsForType(type);
      // The store returns an empty collection both for an unknown type and for a known type with
      // no instances, so both cases answer 404 UnknownStageType.
      if (stages.isEmpty()) {
        throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStageType);
      }
    }
    return stages;
  }

  /**
   * Get a stage
   */
  @GET
  @Path("instances/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  public StageConfig getStageInstance(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<StageConfig> stage = store.getItem(id);
    if (stage.isPresent()) {
      // The version number becomes a weak entity tag; for example, version 3 is sent as W/"3",
      // which a client can echo in If-Match on a later PUT or DELETE.
      EntityTag etag = new EntityTag(Integer.toString(stage.version()), true);
      httpServletResponse.addHeader(HttpHeaders.ETAG, etag.toString());
      return stage.get();
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage, "AbstractStage '" + id + "' does not exist");
    }
  }

  /**
   * Delete a stage
   */
  @DELETE
  @Path("instances/{id}")
  public void deleteStageInstance(@PathParam("id") String id,
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
    // Existence is checked first so a missing ID yields 404; the delete itself is then conditioned
    // on the If-Match version.
    if (!store.hasItem(id)) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage, "AbstractStage '" + id + "' does not exist");
    } else if (!store.deleteItem(id, ifMatch.toInt())) {
      // a failed delete is not reported to the caller
    }
  }

  /**
   * Create or update a stage
   */
  @PUT
  @Path("instances/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public StageConfig createOrUpdateStageInstance(
      @PathParam("id") String id,
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch, StageConfig stage) throws RESTError {
    // An ID in the body must equal the URL ID, giving 400 otherwise; a body without an ID is
    // accepted and gets the URL ID below.
    if (stage.getId() != null && stage.getId().isPresent() && !stage.getId().get().equals(id)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID in entity does not match ID in URL");
    }

    if (id == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "ID must not be null");
    }

    // StageConfig.newId receives the mapper and the ID, and its result replaces the entity; an
    // IOException from it becomes a 500.
    if (stage.getId() == null || !stage.getId().isPresent()) {
      try {
        stage = StageConfig.newId(mapper, stage, id);
      } catch (IOException e) {
        LOG.error("Problem setting error on StageConfig: ", e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown,
            "Error setting ID on StageConfig");
      }
    }

    // Validation runs after the ID is set, so the validated object is exactly what gets stored.
    validateStage(stage);

    // The If-Match value goes to the store as the expected version; the re-read afterwards returns
    // the stored copy and sets its ETag.
    store.putItem(id, stage, ifMatch.toInt());
    return getStageInstance(stage.getId().get());
  }

  /**
   * Create a stage
   */
  @POST
  @Path("instances")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public StageConfig createStage(StageConfig stageConfig) throws RESTError {
    // Unlike PUT, a POST body may carry its own ID; only an absent ID is replaced with a random
    // UUID string.
    if (stageConfig.getId() == null || !stageConfig.getId().isPresent()) {
      try {
        stageConfig = StageConfig.newId(mapper, stageConfig, UUID.randomUUID().toString());
      } catch (IOException e) {
        LOG.error("Problem setting error on StageConfig: ", e);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown,
            "Error setting ID on StageConfig");
      }
    }

    validateStage(stageConfig);

    // The item is keyed by the config's own ID, which is always present at this point because the
    // branch above fills it when missing.
    store.putItem(stageConfig.getId().get(), stageConfig, -99, true);
    return getStageInstance(stageConfig.getId().get());
  }


  /**
   * Resolves a StageRef through the pipeline and turns an UnknownStageException into a 404 that
   * quotes the reference.
   */
  protected StageConfig dereference(StageRef stageConfig) throws RESTError {
    try {
      return this.camel.dereference(stageConfig);
    } catch (AbstractCamelPipeline.UnknownStageException e) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage,
          "Could not find stageConfig referenced by '" + stageConfig + "'. Make sure the id field refers to a " +
              "valid stage instance.");
    }
  }

  /**
   * Runs schema validation first, then checks the type against the pipeline's known config types.
   * A null type skips the second check, while a type such as "foo" that is not in the set gives
   * 400 listing the valid types.
   */
  public void validateStage(StageConfig stageConfig) throws RESTError {
    validator.validateStageConfig(stageConfig);

    String type = stageConfig.getType();
    Set<String> validTypes = camel.getStageConfigTypes();

    if (type != null && !validTypes.contains(type)) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General,
          "Unknown stage type '" + type + "'. Valid index stage types: " + validTypes);
    }
  }
}
