/*
 * Declares history calls on a path tree of three levels: all services at the root, one service
 * under {service}, and that service's items under items and items/{item}. At the service and item
 * levels, GET reads a History, PUT sends one HistoryEvent as JSON, and DELETE clears. At the root
 * and at items, GET returns a list of strings and DELETE clears the whole level.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * History client: the events recorded per service, and per item within a service.
 */
@Path("/history")
@ServiceName("history")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface HistoryClientResource {

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<String> listAllServiceHistory() throws RESTError;

  /**
   * This call takes no path parameter, so it names no single service.
   */
  @DELETE
  void clearAllServiceHistory() throws RESTError;

  @Path("{service}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  History getServiceHistory(@PathParam("service") String service) throws RESTError;

  @Path("{service}")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  void addServiceHistory(@PathParam("service") String service, HistoryEvent event) throws RESTError;

  @Path("{service}")
  @DELETE
  void clearServiceHistory(@PathParam("service") String service) throws RESTError;

  @Path("{service}/items")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<String> listAllItemsHistory(@PathParam("service") String service) throws RESTError;

  /**
   * This shares its path with listAllItemsHistory; only the HTTP verb tells them apart.
   */
  @Path("{service}/items")
  @DELETE
  void clearAllItemsHistory(@PathParam("service") String service) throws RESTError;

  @Path("{service}/items/{item}")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  History getItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;

  @Path("{service}/items/{item}")
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  void addItemHistory(@PathParam("service") String service, @PathParam("item") String item, HistoryEvent event) throws RESTError;

  /**
   * Both service and item must be given, because the item path always sits under its service.
   */
  @Path("{service}/items/{item}")
  @DELETE
  void clearItemHistory(@PathParam("service") String service, @PathParam("item") String item) throws RESTError;
}
