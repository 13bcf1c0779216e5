/*
 * Exposes a JAX-RS REST API under /scheduler for adding, updating, reading and deleting schedules
 * and for listing and stopping running jobs. Each endpoint checks existence through the
 * SchedulerComponent where it needs to, hands the work to that component, and turns failures into
 * a RESTError carrying an HTTP status and a SchedulerErrors code. The container injects the URI
 * info, servlet context, request and response, and the getters pass them on to the
 * AbstractResource and StatefulResource contracts. The status properties carry the leadership flag
 * from the leader-selector listener, and the started state comes from the SchedulerService.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.scheduler.SchedulerComponent;
import com.ixsadex.apollo.service.scheduler.SchedulerErrors;
import com.ixsadex.apollo.service.scheduler.SchedulerLeaderSelectorListener;
import com.ixsadex.apollo.service.scheduler.SchedulerService;
import com.ixsadex.apollo.service.stateful.StatefulResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ExtendedUriInfo;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("scheduler")
@Path("/scheduler")
public class SchedulerResource extends AbstractResource implements SchedulerClientResource, StatefulResource {

    private final static Logger LOG = LoggerFactory.getLogger(SchedulerResource.class);

    private final SchedulerComponent scheduler;
    private final SchedulerLeaderSelectorListener listener;
    private final SchedulerService service;

    @Context
    private ExtendedUriInfo uriInfo;

    @Context
    private ServletContext servletContext;

    /**
     * Wrapped in a Provider so each getRequest call resolves the request current at call time
     * rather than one fixed when the field was injected.
     */
    @Context
    private Provider<ContainerRequestContext> containerRequest;

    /**
     * Same Provider pattern as the request, so getResponse returns the response of the request
     * being handled now.
     */
    @Context
    private Provider<HttpServletResponse> containerResponse;

    @Override
    public ExtendedUriInfo getUriInfo() {
        return uriInfo;
    }

    @Override
    public ServletContext getServletContext() {
        return servletContext;
    }

    @Override
    public ContainerRequestContext getRequest() {
        return containerRequest.get();
    }

    @Override
    public HttpServletResponse getResponse() {
        return containerResponse.get();
    }

    @Inject
    public SchedulerResource(SchedulerComponent scheduler, SchedulerLeaderSelectorListener listener, ServiceInstanceFactory serviceFactory, SchedulerService service) throws Exception {
        super(serviceFactory);
        this.scheduler = scheduler;
        this.listener = listener;
        this.service = service;
    }

    /**
     * The resource counts as started only once the SchedulerService reports it has.
     */
    @Override
    protected boolean hasStarted() { return service.hasStarted(); }

    /**
     * Determine whether this scheduler instance is the leader.
     *
     * @return true if this instance is the leader
     */
    boolean isLeader() {
        return listener.isLeader();
    }

    /**
     * Add a status property which indicates whether this instance of the scheduler service is the leader or not.
     *
     * @return details about the leadership status of this scheduler
     */
    @Override
    protected Map<String, Object> addAdditionalProperties() {
        // Gives an immutable one-entry map such as {"leader": true}, read from the listener on
        // each call so it reflects the latest leadership state.
        return Collections.singletonMap("leader", isLeader());
    }


    @POST
    @Path("schedules")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public Map<String, Object> addSchedule(Schedule schedule) throws RESTError {
        // putSchedule also serves updates, so this check is what separates an add from an update;
        // an id that is already stored gives 409 CONFLICT.
        if (scheduler.scheduleExists(schedule.id))
            throw new RESTError(Response.Status.CONFLICT, SchedulerErrors.ScheduleAdd, "schedule already exists, id " + schedule.id);

        try {
            return scheduler.putSchedule(schedule);
        }
        catch(Exception e) {
            // Any failure inside putSchedule becomes 400 BAD_REQUEST with the original exception
            // attached.
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleAdd, e);
        }
    }

    @PUT
    @Path("schedules/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public void updateSchedule(@PathParam("id") String id, Schedule schedule ) throws RESTError {
        // When the path gives no id, the id in the body is used instead; if both are null the
        // request is rejected with 400.
        if (id == null) {
            if (schedule.id == null)
                throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleUpdate, "missing 'id'");
            else
                id = schedule.id;
        }
        // The path id overwrites the body id, so PUT schedules/a with a body id of b stores the
        // schedule under a.
        schedule.id = id;

        // This is the reverse of the check in addSchedule: an update needs an existing schedule
        // and gets 404 otherwise.
        if (!scheduler.scheduleExists(id))
            throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleUpdate, "nonexistent schedule id " + id);

        try {
            scheduler.putSchedule(schedule);
        }
        catch(Exception e) {
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleUpdate, e);
        }
    }

    @DELETE
    @Path("schedules/{id}")
    @Stateful(redirectAll = true)
    public void deleteSchedule(@PathParam("id") String id) throws RESTError {
        // A null id is rejected with 400 before any lookup, and an unknown id gets 404, so
        // deleteSchedule is only reached for ids that exist at check time.
        if (id == null)
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, "missing 'id'");

        if (!scheduler.scheduleExists(id))
            throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleDelete, "nonexistent schedule id " + id);

        try {
            scheduler.deleteSchedule(id);
        }
        catch(Exception e) {
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, e);
        }
    }

    @GET
    @Path("schedules/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Schedule getSchedule(@PathParam("id") String id) throws RESTError {
        // Same null-then-existence checks as delete. Unlike the endpoints that change schedules,
        // this read has no @Stateful annotation.
        if (id == null)
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, "missing 'id'");

        if (!scheduler.scheduleExists(id))
            throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleGet, "nonexistent schedule id " + id);

        try {
            return scheduler.getSchedule(id);
        } catch (Exception e) {
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, e);
        }
    }

    @DELETE
    @Path("schedules")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public List<String> deleteSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError {
        try {
            // Either filter may be null when its query parameter is absent, and the values go to
            // deleteSchedules unchanged. The returned strings come straight from the component.
            return scheduler.deleteSchedules(creatorType, creatorId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, e);
        }
    }

    @GET
    @Path("schedules")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Schedule> getSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError {
        try {
            // Filters are passed through as given; any failure is reported as 400 with the
            // ScheduleGet code.
            return scheduler.getSchedules(creatorType, creatorId);
        } catch (Exception e) {
            throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, e);
        }
    }

    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public List<Map<String, Object>> getRunningJobs() throws RESTError {
        try {
            return scheduler.getSchedulerJobs();
        } catch (Exception e) {
            // Job endpoints report failures as 500 with the Quartz code, while schedule endpoints
            // use 400.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
        }
    }

    @DELETE
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public List<String> stopRunningJobs() throws RESTError {
        try {
            return scheduler.stopAllJobs();
        } catch (SchedulerException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
        }
    }


    @GET
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @Stateful(redirectAll = true)
    public Map<String, Object> getRunningJob(@PathParam("id") String id) throws RESTError {
        try {
            Map<String, Object> map = scheduler.getSchedulerJob(id);
            // A null map means the component knows no job with this id, which becomes a 404.
            if (map == null)
                throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleGet, "nonexistent scheduler job id " + id);
            else
                return map;
        }
        catch (RESTError e) {
            // Rethrown as is so the 404 built above is not caught by the generic handler below and
            // reported as a 500.
            throw e;
        }
        catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
        }
    }

    @DELETE
    @Path("jobs/{id}")
    @Stateful(redirectAll = true)
    public void stopRunningJob(@PathParam("id") String id) throws RESTError {
        try {
            // No existence check is made before stopping, so the response depends only on whether
            // stopSchedulerJob throws; any exception becomes 500.
            scheduler.stopSchedulerJob(id);
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
        }
    }
}
