/*
 * Declares the recommendation resource under /recommend: per-collection GET lookups for items
 * matching a query, queries for an item, items for an item, related items as maps, and a graph as
 * a string, plus a bare POST. The class-level @Produces and @Consumes set JSON for every method.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("recommend")
@Path("/recommend")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface RecommendationClientResource {
   /**
    * Every parameter here is boxed, so an absent one arrives as null; fq may repeat, and each
    * occurrence becomes one entry of filterQueries.
    */
   @GET
   @Path("{collection}/itemsForQuery")
   RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                                           @QueryParam("q") String query,
                                                           @QueryParam("rows") Integer rows,
                                                           @QueryParam("fq") List<String> filterQueries,
                                                           @QueryParam("aggrRows") Integer aggrRows,
                                                           @QueryParam("aggrType") String aggrType,
                                                           @QueryParam("debug") Boolean debug) throws RESTError;

   @GET
   @Path("{collection}/queriesForItem")
   RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                                         @QueryParam("docId") String docId,
                                                         @QueryParam("rows") int rows,
                                                         @QueryParam("aggrType") String aggrType) throws RESTError;

   /**
    * All three limits and rows are primitive ints, so any of them left out of the query string
    * arrives as 0.
    */
   @GET
   @Path("{collection}/itemsForItem")
   RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                                          @QueryParam("docId") String docId,
                                                          @QueryParam("shinglesLimit") int shinglesLimit,
                                                          @QueryParam("termsLimit") int termsLimit,
                                                          @QueryParam("aggrRows") int aggrRows,
                                                          @QueryParam("rows") int rows,
                                                          @QueryParam("aggrType") String aggrType) throws RESTError;

   /**
    * Here the document is sent as item and the aggregation type as type, rather than as docId and
    * aggrType as in the methods above.
    */
   @GET
   @Path("{collection}/relatedItems")
   RecommendationResponse<Map<String, Object>> getRelatedItems(@PathParam("collection") String collection,
                                                               @QueryParam("item") String docId,
                                                               @QueryParam("type") String aggrType,
                                                               @QueryParam("rows") int rows) throws RESTError;

   /**
    * The String result goes out with the class-level JSON media type; distance is an int, so it is
    * 0 when absent.
    */
   @GET
   @Path("{collection}/graph")
   String graph(@PathParam("collection") String collection,
                @QueryParam("item") String docId,
                @QueryParam("type") String aggrType,
                @QueryParam("direction") String direction,
                @QueryParam("distance") int distance) throws RESTError;

   /**
    * Takes no body, no parameters and no path beyond /recommend, and returns nothing.
    */
   @POST
   void postRecommendation() throws RESTError;
}
