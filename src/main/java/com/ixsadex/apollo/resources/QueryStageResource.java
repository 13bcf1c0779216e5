/*
 * Exposes HTTP endpoints that run one query pipeline stage against a request built from the
 * caller's own parameters and headers, and return the resulting request-and-response pair. The
 * config endpoint resolves stage references, validates the config, finds a matching stage in the
 * pipeline, optionally checks that a named collection exists, then hands everything to the
 * pipeline. The instance endpoint loads a stored config by id and goes through that same path.
 * Failures become REST errors with NOT_FOUND or INTERNAL_SERVER_ERROR status.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.QueryStageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.util.TypeUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.query.QueryCamelPipeline;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.QueryStageConfigStore;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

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
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@ServiceName("query-stages")
@javax.ws.rs.Path("/query-stages")
public class QueryStageResource extends AbstractStageResource implements QueryStageClientResource {
  /**
   * Held here with its query-specific type so this class can call getStage and sendQueryToStage.
   */
  private final QueryCamelPipeline camel;
  private final CollectionComponent collectionComponent;

  @Inject
  public QueryStageResource(QueryCamelPipeline camel, QueryStageConfigStore store, ObjectMapper mapper, ServiceInstanceFactory serviceFactory, CollectionComponent collectionComponent) throws Exception {
    super(camel, store, mapper, serviceFactory);
    this.camel = camel;
    this.collectionComponent = collectionComponent;
  }

  @POST
  @javax.ws.rs.Path("/test")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRequestAndResponse testStage(@QueryParam("collection") String collectionId, StageConfig stageConfig, @Context RequestParams params, @Context HttpHeaders headers) throws RESTError {
    // A reference is replaced by the config it points to, so validation and stage lookup both see
    // the concrete config.
    if (stageConfig instanceof StageRef) {
      stageConfig = super.dereference((StageRef) stageConfig);
    }
    validator.validateStageConfig(stageConfig);
    Optional<QueryStage<StageConfig>> stage = TypeUtils.castable(camel.getStage(stageConfig));
    // An absent result means no usable query stage matched the config, reported as 404
    // UnknownStage.
    if (!stage.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage, "Could not find stage for config '" + stageConfig + "'. Make sure the type field is populated and that the value is valid.");
    }
    // The payload is labelled "POST" even when reached through the GET instance endpoint.
    QueryRequestAndResponse payload = QueryRequestAndResponse.newRequest(params, headers.getRequestHeaders(), "POST");
    final Map<String, Object> requestParams;
    // With no collection id the stage gets an empty parameter map and no existence check is made;
    // with collection=logs the map is {collection=logs} and that collection must exist first.
    if (collectionId == null) {
      requestParams = Collections.emptyMap();
    } else {
      requestParams = Collections.singletonMap("collection", collectionId);
      Optional<Collection> collectionEntry;
      try {
        collectionEntry = collectionComponent.getCollection(collectionId);
      } catch (IOException e) {
        // A read failure from the collection store is a server fault, so it maps to 500 rather
        // than 404.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZKPersistence, e);
      }
      if (!collectionEntry.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection '" + collectionId + "'");
      }
    }
    try {
      return camel.sendQueryToStage(stage.get(), stageConfig, payload, requestParams);
    } catch (Exception e) {
      // Any exception from running the stage is wrapped as a 500 General error.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  @GET
  @javax.ws.rs.Path("instances/{id}/test")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRequestAndResponse testStageInstance(@PathParam("id") String id, @QueryParam("collection") String collection, @Context RequestParams params, @Context HttpHeaders headers) throws RESTError {
    ItemReadStore.ItemAndVersion<StageConfig> stageConfig = store.getItem(id);
    // A stored config takes the full testStage path, so it is dereferenced and validated again
    // before running.
    if (stageConfig.isPresent()) {
      return testStage(collection, stageConfig.get(), params, headers);
    }
    // Unlike testStage's lookup failure, this 404 carries no message.
    throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStage);
  }
}
