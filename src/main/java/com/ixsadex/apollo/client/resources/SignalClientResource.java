package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.Feature;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Client interface for the signals service; bodies and responses are JSON.
 */
@ServiceName("signals")
@Path("/signals")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SignalClientResource {

  /**
   * Sends the events through an index pipeline (by default "_signals_ingest") into the signals
   * collection of the collection named in the path.
   */
  @POST
  @Path("{collection}")
  void createSignals(@PathParam("collection") String collectionId,
                     @QueryParam("pipeline") String pipelineId,
                     @QueryParam("commit") boolean commit,
                     @QueryParam("async") Boolean async,
                     List<Event> signals) throws RESTError;

  /**
   * Sends a changed signals Feature to this service's change callback.
   */
  @POST
  @Path("_changed")
  void changeCallback(Feature feature) throws RESTError;
}
