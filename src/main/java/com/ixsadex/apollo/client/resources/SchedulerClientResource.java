/*
 * Declares two JSON calls on the schedules path: POST adds a Schedule, and GET lists schedules.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Scheduler client: the schedules, optionally only those of one creator.
 */
@Path("/scheduler")
@ServiceName("scheduler")
public interface SchedulerClientResource {

  /**
   * The reply is a loose map of String to Object, not the Schedule type that was sent.
   */
  @POST
  @Path("schedules")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Object> addSchedule(Schedule schedule) throws RESTError;

  /**
   * creatorType and creatorId are separate query parameters, and each binds as null when it is
   * omitted.
   */
  @GET
  @Path("schedules")
  @Produces(MediaType.APPLICATION_JSON)
  List<Schedule> getSchedules(@QueryParam("creatorType") String creatorType,
                              @QueryParam("creatorId") String creatorId) throws RESTError;
}
