/*
 * Exposes the HistoryStore over REST under /history, and every method delegates one call straight
 * to the store. At the top level, GET lists and DELETE clears all service history. Under {service}
 * and {service}/items/{item}, GET reads a History, PUT adds a JSON event and DELETE clears it.
 * {service}/items lists or clears all item history of that service.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.HistoryClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Singleton
@ServiceName("history")
@Path("/history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HistoryResource extends CuratorRegisteredResource implements HistoryClientResource {

  /**
   * The same store is also handed to the base class, so both share one history backend.
   */
  private final HistoryStore store;

  @Inject
  public HistoryResource(final CuratorServiceRegistryComponent serviceRegistry,
                         final HistoryStore store,
                         final ConfigurationComponent config,
                         final ServletContext context) throws Exception {
    super(serviceRegistry, store, config, context);
    this.store = store;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> listAllServiceHistory() throws RESTError {
    return store.listAllServiceHistory();
  }

  @DELETE
  public void clearAllServiceHistory() throws RESTError {
    store.clearAllServiceHistory();
  }

  @Path("{service}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public History getServiceHistory(@PathParam("service") final String service) throws RESTError {
    return store.getServiceHistory(service);
  }

  @Path("{service}")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public void addServiceHistory(@PathParam("service") final String service, final HistoryEvent event) throws RESTError {
    // Appends to the service-level history; item events go through addItemHistory instead.
    store.addServiceHistory(service, event);
  }

  @Path("{service}")
  @DELETE
  public void clearServiceHistory(@PathParam("service") final String service) throws RESTError {
    store.clearServiceHistory(service);
  }

  @Path("{service}/items")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> listAllItemsHistory(@PathParam("service") final String service) throws RESTError {
    return store.listAllItemHistory(service);
  }

  @Path("{service}/items")
  @DELETE
  public void clearAllItemsHistory(@PathParam("service") final String service) throws RESTError {
    // Clears the item history for every item of the service, not the service-level history.
    store.clearAllItemHistory(service);
  }

  @Path("{service}/items/{item}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public History getItemHistory(@PathParam("service") final String service, @PathParam("item") final String item) throws RESTError {
    return store.getItemHistory(service, item);
  }

  @Path("{service}/items/{item}")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  public void addItemHistory(@PathParam("service") final String service, @PathParam("item") final String item, final HistoryEvent event) throws RESTError {
    // ConfigurationResource.setProperty records its writes through this same store method, using
    // the configuration key as the item.
    store.addItemHistory(service, item, event);
  }

  @Path("{service}/items/{item}")
  @DELETE
  public void clearItemHistory(@PathParam("service") final String service, @PathParam("item") final String item) throws RESTError {
    store.clearItemHistory(service, item);
  }

}
