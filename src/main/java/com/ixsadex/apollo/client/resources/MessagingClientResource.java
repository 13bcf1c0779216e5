package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageException;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Messaging client: the message services (one per message type: log, smtp, slack), their
 * schemas, sending messages now or on a schedule, and the scheduled ones. The server resource
 * takes the paths and verbs from here.
 */
@Path("/messaging")
@ServiceName("messaging")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface MessagingClientResource {

  /**
   * The store of the service configurations, on the server side; not a REST method.
   */
  ItemStore<MessageServiceConfiguration> getItemStore();

  /**
   * The service calls declare no failures beyond runtime exceptions.
   */
  @GET
  @Path("services")
  List<MessageServiceConfiguration> serviceConfigurations();

  @POST
  @Path("services")
  void addService(MessageServiceConfiguration config) throws MessageException, RESTError;

  /**
   * The messageType segment in the path names the service that is updated. The new configuration
   * comes in the body.
   */
  @PUT
  @Path("services/{messageType}")
  void updateService(@PathParam("messageType") String messageType, MessageServiceConfiguration config)
      throws MessageException, RESTError;

  /**
   * The service is removed by message type alone.
   */
  @DELETE
  @Path("services/{messageType}")
  void removeService(@PathParam("messageType") String messageType) throws MessageException, RESTError;

  /**
   * The schemas are returned as a map; schema/{messageType} returns a single entry.
   */
  @GET
  @Path("schema")
  Map<String, ObjectType> listMessageServiceSchemas() throws RESTError;

  @GET
  @Path("schema/{messageType}")
  ObjectType getMessageServiceSchema(@PathParam("messageType") String messageType) throws RESTError;

  @GET
  @Path("types")
  List<String> supportedMessageTypes();

  /**
   * Sends the messages without a schedule now and schedules the others.
   */
  @POST
  @Path("send")
  MessageResponse send(List<Message> toSend) throws MessageException;

  /**
   * Sends a stored (scheduled) message now; the schedules of messages call this.
   */
  @PUT
  @Path("send/{messageType}/{id}")
  MessageResponse sendScheduled(@PathParam("messageType") String messageType, @PathParam("id") String id)
      throws MessageException;

  /**
   * The scheduled messages' schedules by message id.
   */
  @GET
  @Path("scheduled")
  Map<String, Schedule> scheduled() throws MessageException;

  /**
   * This path holds only the id. The delete below also needs the messageType.
   */
  @PUT
  @Path("scheduled/{id}")
  MessageResponse update(@PathParam("id") String id, Message message) throws MessageException;

  /**
   * The parameter order is id first, then messageType, which is the reverse of the path. Binding
   * is by annotation, so swapped arguments in a call go unnoticed.
   */
  @DELETE
  @Path("scheduled/{messageType}/{id}")
  MessageResponse deleteScheduledItem(@PathParam("id") String id, @PathParam("messageType") String messageType)
      throws MessageException;
}
