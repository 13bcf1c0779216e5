package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Configuration properties client. find filters keys by a regex found anywhere in the key (pattern)
 * and/or a key prefix; verbose answers each key with the list of its locations instead of its value.
 */
@Path("/configurations")
@ServiceName("configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConfigurationClientResource {

  /**
   * A path parameter matches a single segment by default. A key containing '/' does not reach this
   * method.
   */
  @GET
  @Path("{key}")
  String getProperty(@PathParam("key") String key) throws RESTError;

  /**
   * The verbose parameter is a primitive, so it is false when absent. The pattern and prefix
   * parameters arrive as null when left out.
   */
  @GET
  Map<String, Object> find(@QueryParam("pattern") String pattern,
                           @QueryParam("prefix") String prefix,
                           @QueryParam("verbose") boolean verbose) throws RESTError;

  @PUT
  @Path("{key}")
  void setProperty(@PathParam("key") String key, String value) throws RESTError;

  /**
   * Same as setProperty; also takes a plain-text value.
   */
  @POST
  @Path("{key}")
  @Consumes({"application/json", "text/plain"})
  void createProperty(@PathParam("key") String key, String value) throws RESTError;
}
