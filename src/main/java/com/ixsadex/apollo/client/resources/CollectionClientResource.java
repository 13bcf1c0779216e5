/*
 * Declares the REST calls of the collections service under /collections, using JSON both ways
 * unless a method says otherwise. Collections are created by POST on the root, then read,
 * overwritten or deleted by id. Each collection's features can be listed, read, overwritten with a
 * map of parameters, or reset. Its metrics and status are read from the stats and status
 * sub-paths. Writes, deletes and feature changes take an If-Match header.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import java.util.List;
import java.util.Map;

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

/**
 * Collections, their features and their Solr-side stats and status.
 */
@ServiceName("collections")
@Path("/collections")
@Produces({"application/json"})
@Consumes({"application/json"})
public interface CollectionClientResource {

  // The AuthorizationContext is injected from the JAX-RS context; it does not come from the
  // request body or path.
  @GET
  List<Collection> getCollections(@Context AuthorizationContext context) throws RESTError;

  @POST
  Collection createCollection(Collection collection) throws RESTError;

  @PUT
  @Path("{collection}")
  Collection overwriteCollection(@PathParam("collection") String collectionId,
                                 @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                                 Collection collection) throws RESTError;

  @GET
  @Path("{collection}")
  Collection getCollection(@PathParam("collection") String collectionId) throws RESTError;

  // deleteFromSolr and purge each default to false when their query parameter is missing, so a
  // plain DELETE with no query string binds both as false. When the If-Match header is absent, its
  // default string is converted into an IfMatchHeader in the same way.
  @DELETE
  @Path("{collection}")
  void deleteCollection(@PathParam("collection") String collectionId,
                        @QueryParam("solr") @DefaultValue("false") Boolean deleteFromSolr,
                        @QueryParam("purge") @DefaultValue("false") Boolean purge,
                        @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

  @GET
  @Path("{collection}/features")
  List<Feature> listFeatures(@PathParam("collection") String collectionId) throws RESTError;

  @GET
  @Path("{collection}/features/{feature}")
  Feature getFeature(@PathParam("collection") String collectionId,
                     @PathParam("feature") String featureId) throws RESTError;

  // doCallback defaults to true, unlike the delete flags, so a caller must pass callback=false to
  // turn it off. The body is a free-form map of parameters.
  @PUT
  @Path("{collection}/features/{feature}")
  void overwriteFeature(@PathParam("collection") String collectionId,
                        @PathParam("feature") String featureId,
                        @QueryParam("callback") @DefaultValue("true") Boolean doCallback,
                        @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                        Map<String, Object> params) throws RESTError;

  @DELETE
  @Path("{collection}/features/{feature}")
  void resetFeature(@PathParam("collection") String collectionId,
                    @PathParam("feature") String featureId,
                    @QueryParam("callback") @DefaultValue("true") Boolean doCallback,
                    @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

  @Path("{collection}/stats")
  @GET
  CollectionMetrics getCollectionMetrics(@PathParam("collection") String collectionId) throws RESTError;

  // Besides RESTError this can throw any Exception, and its result type is the CollectionInfo
  // nested in ZookeeperAPI.
  @Produces("application/json")
  @GET
  @Path("{collection}/status")
  ZookeeperAPI.CollectionInfo getCollectionStatus(@PathParam("collection") String collectionId)
    throws RESTError, Exception;
}
