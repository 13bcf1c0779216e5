/*
 * Exposes query endpoints addressed by collection and a query-profile alias instead of a pipeline
 * id. Each endpoint resolves the alias to a pipeline id through the inherited
 * dereferencePipelineAlias. It then checks the caller's AuthorizationContext for that pipeline,
 * collection and handler, and runs the query through a QueryPipelineResource obtained from the
 * JAX-RS ResourceContext. Both GET and POST hand off to that resource's queryWithPost, so the
 * pipeline records the request as a POST whichever verb the client used.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;

@ServiceName("query-profiles")
@Path("/collections/{collection}/query-profiles")
public class QueryProfileResource extends AbstractProfileResource implements QueryProfileClientResource {
  /**
   * Supplies QueryPipelineResource instances initialized for the current request, with their
   * injected request, response and URI fields filled in.
   */
  @Context
  private ResourceContext rc;

  @Inject
  public QueryProfileResource(ServiceInstanceFactory serviceFactory,
                              CollectionComponent collectionComponent,
                              ClientComponent clientComponent,
                              MetricRegistry metricRegistry,
                              ObjectMapper mapper,
                              CuratorComponent curatorComponent) throws Exception {
    // The "/query-profiles" string given to the base class matches the last segment of this
    // resource's path.
    super(serviceFactory,
          collectionComponent,
          clientComponent,
          metricRegistry,
          mapper,
          "/query-profiles",
          curatorComponent);
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @GET
  @Path("{alias}/{handler}")
  public WriteableResponse query(@PathParam("collection") String collectionId,
                                 @PathParam("alias") String pipelineAlias,
                                 @PathParam("handler") String requestHandler,
                                 @Context RequestParams params,
                                 @Context HttpHeaders headers,
                                 @Context AuthorizationContext context) throws RESTError, IOException {
    // An unknown alias yields an absent id and ends in the 404 at the bottom of the method.
    Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);
    if (pipelineId.isPresent()) {
      // Authorization is checked as if the caller were invoking QueryPipelineClientResource's
      // "query" directly, with the resolved pipeline id, collection and handler.
      if (context.isAuthorized(QueryPipelineClientResource.class, "query", pipelineId.get(), collectionId, requestHandler)) {
        QueryPipelineClientResource pipelineResource = rc.getResource(QueryPipelineResource.class);
        // The GET parameters are passed as the form map to queryWithPost, which wraps them in a
        // new RequestParams and labels the request "POST".
        return pipelineResource.queryWithPost(pipelineId.get(), collectionId, requestHandler, headers, context, params);
      } else {
        // A denied check is a 403 whose message names the resolved pipeline id, not the alias.
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: " + pipelineAlias);
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Path("{alias}/{handler}")
  public WriteableResponse queryWithPost(@PathParam("collection") String collectionId,
                                         @PathParam("alias") String pipelineAlias,
                                         @PathParam("handler") String requestHandler,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         MultivaluedMap<String, String> params) throws RESTError, IOException {
    Optional<String> pipelineId = dereferencePipelineAlias(collectionId, pipelineAlias);
    if (pipelineId.isPresent()) {
      // This is the same flow as the GET endpoint, except that the authorization action is
      // "queryWithPost" and the parameters come from the form body.
      if (context.isAuthorized(QueryPipelineClientResource.class, "queryWithPost", pipelineId.get(), collectionId, requestHandler)) {
        QueryPipelineClientResource pipelineResource = rc.getResource(QueryPipelineResource.class);
        return pipelineResource.queryWithPost(pipelineId.get(), collectionId, requestHandler, headers, context, params);
      } else {
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, "Access to Index-Pipeline with id '" + pipelineId.get() + "' is not authorized");
      }
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No Pipeline with alias: " + pipelineAlias);
  }
}
