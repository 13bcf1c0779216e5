/*
 * Exposes three read-only JSON GET endpoints under /nodes, each returning the service registry's
 * answer unchanged: services with their URIs, hosts with their services, and the list of hosts.
 * Any exception from the registry is wrapped in a 500 RESTError. The first two tag it
 * Errors.ZooKeeper, and the host list tags it Errors.General.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.NodesClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.spi.resource.Singleton;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName(value="nodes")
@Path("/nodes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NodesResource extends CuratorRegisteredResource implements NodesClientResource {

  /**
   * Guice builds this singleton. All registry access goes through the inherited serviceRegistry
   * field that the superclass constructor sets.
   */
  @Inject
  public NodesResource(CuratorServiceRegistryComponent serviceRegistry, HistoryStore store, ConfigurationComponent config, ServletContext context) throws Exception {
    super(serviceRegistry, store, config, context);
  }

  @GET
  @Path("up")
  public Map<String, Collection<URI>> up() throws RESTError {
    try {
      // Keyed by String with a collection of URIs per key. The registry's map is serialized to
      // JSON as returned.
      return serviceRegistry.getServiceURIs();
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
  }

  @GET
  @Path("upByHost")
  public Map<URI, Collection<String>> upByHost() throws RESTError {
    try {
      // The inverse grouping of up(): keyed by URI, with the names registered at each.
      return serviceRegistry.getServicesByHost();
    } catch (Exception e) {
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, e);
    }
  }

  @GET
  @Path("hosts")
  public Collection<String> hosts() throws RESTError {
    try {
      return serviceRegistry.getHosts();
    } catch (Exception e) {
      // Unlike the two other endpoints, a failure here is reported with Errors.General rather than
      // Errors.ZooKeeper.
      throw new RESTError(ClientResponse.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }
}
