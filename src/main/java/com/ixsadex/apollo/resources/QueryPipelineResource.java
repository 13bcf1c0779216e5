/*
 * Serves REST queries through a stored query pipeline for a given collection and request handler,
 * via GET with query parameters or POST with a form body. Both endpoints funnel into executeQuery,
 * which checks that the pipeline and collection exist, tags the parameters with the pipeline id
 * and calls runQueryPipeline. runQueryPipeline makes sure the QueryCamelPipeline has the pipeline
 * in place and sends it an exchange whose context holds the collection, handler and authorization.
 * It then takes the resulting message and applies any "responseTransformer" function a stage left
 * in the context. executeQuery copies the pipeline's response headers onto the servlet response
 * and returns its entity.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.query.QueryCamelPipeline;
import com.ixsadex.apollo.pipeline.query.QueryPipelineExchange;
import com.ixsadex.apollo.pipeline.query.QueryPipelineStore;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.server.ExtendedUriInfo;

@ServiceName("query-pipelines")
@Path("/query-pipelines")
public class QueryPipelineResource extends AbstractPipelineResource implements QueryPipelineClientResource {
  private final CollectionComponent collectionCache;
  private final QueryPipelineStore pipelineStore;
  private final MetricRegistry metricRegistry;
  /**
   * runQueryPipeline uses this reference directly to prepare pipelines and send exchanges to them.
   */
  private final QueryCamelPipeline camel;

  @Context
  private ExtendedUriInfo uriInfo;

  @Context
  private ServletContext servletContext;

  /**
   * Request and response are injected as Providers, so each get() yields the objects of the
   * current request rather than those present when the resource was created.
   */
  @Context
  private Provider<ContainerRequestContext> containerRequest;
  @Context
  private Provider<HttpServletResponse> containerResponse;

  public ExtendedUriInfo getUriInfo() {
    return uriInfo;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public ContainerRequestContext getRequest() {
    return containerRequest.get();
  }
  public HttpServletResponse getResponse() {
    return containerResponse.get();
  }

  /**
   * The same QueryPipelineStore type arrives twice: store goes to the base class, while
   * pipelineStore is the one executeQuery reads pipelines from.
   */
  @Inject
  public QueryPipelineResource(QueryCamelPipeline camel,
                               QueryPipelineStore store,
                               ObjectMapper mapper,
                               ServiceInstanceFactory serviceFactory,
                               ClientComponent clientComponent,
                               CollectionComponent collectionCache,
                               QueryPipelineStore pipelineStore,
                               MetricRegistry metricRegistry) throws Exception {
    super(camel, store, mapper, serviceFactory, clientComponent);
    this.collectionCache = collectionCache;
    this.pipelineStore = pipelineStore;
    this.metricRegistry = metricRegistry;
    this.camel = camel;
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @GET
  @Path("{id}/collections/{collection}/{handler}")
  @Produces(MediaType.WILDCARD)
  public WriteableResponse query(@PathParam("id") String pipelineId,
                                 @PathParam("collection") String collectionId,
                                 @PathParam("handler") String requestHandler,
                                 @Context RequestParams params,
                                 @Context HttpHeaders headers,
                                 @Context AuthorizationContext context) throws RESTError, IOException {
    // The servlet response is passed in so executeQuery can copy pipeline headers onto it; an
    // absent result becomes a null return value.
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler, params, headers, "GET", containerResponse.get(), context);
    return response.orNull();
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @Override
  @POST
  @Path("{id}/collections/{collection}/{handler}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces(MediaType.WILDCARD)
  public WriteableResponse queryWithPost(@PathParam("id") String pipelineId,
                                         @PathParam("collection") String collectionId,
                                         @PathParam("handler") String requestHandler,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         MultivaluedMap<String, String> params) throws RESTError, IOException {
    // The form body is wrapped as RequestParams so both verbs reach executeQuery with the same
    // parameter type, and the method name is recorded on the pipeline request.
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler, new RequestParams(params), headers, "POST",containerResponse.get(), context);
    return response.orNull();
  }

  Optional<WriteableResponse> executeQuery(final String collectionId,
                                           final String pipelineId,
                                           final String requestHandler,
                                           RequestParams params,
                                           HttpHeaders headers,
                                           final String httpMethod,
                                           HttpServletResponse response,
                                           AuthorizationContext authzContext) throws RESTError, IOException {
    // The pipeline is resolved before the collection, so a request naming both an unknown pipeline
    // and an unknown collection gets the UnknownPipeline 404.
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = pipelineStore.getItem(pipelineId);
    if (!pipeline.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownPipeline);
    }

    // putSingle replaces any value the client sent under lw.pipelineId, so the parameters carried
    // into the pipeline name the pipeline actually being run.
    params.putSingle("lw.pipelineId", pipelineId);

    final Optional<Collection> collection = collectionCache.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Unknown collection " + collectionId);
    }

    // Every exception from this block, a RESTError included, is rewrapped as a 500
    // PipelineRuntimeError, so any failure inside the pipeline reaches the client with that
    // status.
    try {
      QueryRequestAndResponse qrr = runQueryPipeline(pipeline, Optional.of(collectionId), requestHandler, params, headers, httpMethod, authzContext);
      if (qrr.response.isPresent()) {
        // The pipeline's initial entity is cast to WriteableResponse; a failed cast also ends up
        // as the 500 below.
        WriteableResponse writeableResponse = (WriteableResponse) qrr.response.get().initialEntity;
        //put the headers on the HTTP response.

        for (String key : qrr.response.get().headers.keySet()) {
          // Header values are treated as strings through a raw List cast.
          // HttpServletResponse.setHeader replaces earlier values of the same name, so for a
          // multi-valued header the last value is the one sent.
          for (String value : (List<String>) (List) qrr.response.get().headers.get(key)) {
            response.setHeader(key, value);
          }
        }
        return Optional.of(writeableResponse);
      }
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, e);
    }
    // When the pipeline finishes without a response, the caller gets an absent Optional, which
    // both endpoints turn into a null entity.
    return Optional.absent();
  }

  QueryRequestAndResponse runQueryPipeline(ItemReadStore.ItemAndVersion<Pipeline> pipeline,
                                            Optional<String> collectionId,
                                            String requestHandler,
                                            RequestParams params,
                                            HttpHeaders headers,
                                            String httpMethod,
                                            AuthorizationContext authzContext) throws Exception {
    // ensurePipeline runs before sendToPipeline so the QueryCamelPipeline has this pipeline
    // definition in place when the exchange is sent.
    camel.ensurePipeline(pipeline.get());
    QueryRequestAndResponse payload = QueryRequestAndResponse.newRequest(params, headers.getRequestHeaders(), httpMethod);

    Map<String, Object> requestParams;
    // executeQuery always supplies a collection, so it gets collection plus requestHandler;
    // without a collection, the context carries requestHandler plus httpMethod instead.
    if (collectionId.isPresent()) {
      requestParams = new HashMap<>();
      requestParams.put("collection", collectionId.get());
      requestParams.put("requestHandler", requestHandler);
    } else {
      requestParams = new HashMap<>();
      requestParams.put("requestHandler", requestHandler);
      requestParams.put("httpMethod", httpMethod);
    }
    // The authorization context is added in both branches.
    requestParams.put("authorizationContext", authzContext);
    QueryPipelineExchange ex = new QueryPipelineExchange(QueryCamelPipeline.DEFAULT_CALLBACK, metricRegistry, payload);
    // The same map is set on the exchange context and also passed to sendToPipeline.
    ex.getContext().setProperties(requestParams);
    ex = camel.sendToPipeline(pipeline.get(), ex, requestParams);
    QueryRequestAndResponse qrr = ex.next();

    // A stage can leave a Function under "responseTransformer" in the context; it is read after
    // the run and applied last.
    Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer  = ex.getContext().getProperty("responseTransformer", Function.class);
    if (transformer != null) {
      // The transformer is never handed a message without a response: an empty header map and an
      // empty JSON body, with -1L as the third argument, are filled in first.
      if (!qrr.response.isPresent()) {
        qrr = qrr.withResponse(new MultivaluedHashMap<String, String>(),
                new JSONResponse(new HashMap<>()),
                -1L);
      }
      qrr = transformer.apply(qrr);
    }
    return qrr;
  }

  /**
   * Reports QueryPipelineClientResource as the client interface to AbstractPipelineResource.
   */
  @Override protected Class<? extends AbstractPipelineClientResource> getClientInterface() {
    return QueryPipelineClientResource.class;
  }
}
