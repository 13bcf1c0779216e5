package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Nodes client: the registered services and the hosts they run on.
 */
@Path("/nodes")
@ServiceName("nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface NodesClientResource {

  /**
   * Service name to the URIs of its instances.
   */
  @GET
  @Path("up")
  Map<String, Collection<URI>> up() throws RESTError;

  /**
   * Host URI to the names of the services running there.
   */
  @GET
  @Path("upByHost")
  Map<URI, Collection<String>> upByHost() throws RESTError;

  /**
   * These are plain strings, not the URIs that upByHost uses as keys.
   */
  @GET
  @Path("hosts")
  Collection<String> hosts() throws RESTError;
}
