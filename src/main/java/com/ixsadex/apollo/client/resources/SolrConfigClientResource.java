/*
 * Client interface for the configset files of a collection, each method bound to one HTTP call
 * under the collection's solr-config path. Reads share one path template through three GET methods
 * that differ only in what they produce, so the Accept header picks which one answers. Writes send
 * raw bytes with reload and validate flags and an If-Match header.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SolrZkConfigNode;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The files of a collection's configset in ZooKeeper. One file path is read as JSON, text or bytes
 * depending on the Accept header.
 */
@ServiceName("solrconfig")
@Path("/collections/{collection}/solr-config")
public interface SolrConfigClientResource {

  /**
   * Lists the nodes at the configset root; recursive and expand are false when the query leaves
   * them out.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<SolrZkConfigNode> listConfigNodes(@PathParam("collection") String collectionId,
                                         @QueryParam("recursive") @DefaultValue("false") Boolean recursive,
                                         @QueryParam("expand") @DefaultValue("false") Boolean expand) throws RESTError;

  /**
   * The .* pattern also matches slashes, so a nested path such as "lang/stopwords.txt" arrives
   * whole in the path parameter.
   */
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  SolrZkConfigNode getConfigNode(@PathParam("collection") String collectionId,
                                 @PathParam("path") String path,
                                 @QueryParam("recursive") @DefaultValue("false") Boolean recursive,
                                 @QueryParam("expand") @DefaultValue("false") Boolean expand) throws RESTError;

  /**
   * Same path and method as getConfigNodeAsJson's neighbour above; only the text/plain Accept type
   * routes here.
   */
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  String getConfigNodeAsString(@PathParam("collection") String collectionId,
                               @PathParam("path") String path) throws RESTError;

  /**
   * Chosen when the client asks for application/octet-stream, returning the file's raw bytes.
   */
  @Path("{path:.*}")
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] getConfigNodeAsBytes(@PathParam("collection") String collectionId,
                              @PathParam("path") String path) throws RESTError;

  /**
   * The wildcard Consumes accepts a body of any media type; without an If-Match header the value
   * "0" is used, unlike putFile's "-1".
   */
  @Path("{path:.*}")
  @POST
  @Consumes(MediaType.WILDCARD)
  void postFile(@PathParam("collection") String collectionId,
                @PathParam("path") String path,
                @QueryParam("reload") @DefaultValue("false") Boolean reload,
                @QueryParam("validate") @DefaultValue("true") Boolean validate,
                @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                byte[] content) throws RESTError;

  /**
   * Same parameters as postFile; only the method and the If-Match default differ.
   */
  @Path("{path:.*}")
  @PUT
  @Consumes(MediaType.WILDCARD)
  void putFile(@PathParam("collection") String collectionId,
               @PathParam("path") String path,
               @QueryParam("reload") @DefaultValue("false") Boolean reload,
               @QueryParam("validate") @DefaultValue("true") Boolean validate,
               @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
               byte[] content) throws RESTError;
}
