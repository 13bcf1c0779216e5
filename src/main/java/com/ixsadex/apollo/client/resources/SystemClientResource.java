/*
 * JAX-RS client interface for a service's system endpoints: thread dump, buffer flush, a logging
 * test, metric name listing and metric reads, ping and status. Both the path and the service name
 * come from the NAME constant. Two nested holder types carry replies, one an array of ThreadInfo
 * and the other a metrics registry together with its output options.
 */
package com.ixsadex.apollo.client.resources;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.ServiceStatus;

import java.lang.management.ThreadInfo;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path(SystemClientResource.PATH)
@ServiceName(SystemClientResource.NAME)
public interface SystemClientResource {

  /**
   * PATH is built from NAME, so changing NAME also moves the endpoint path.
   */
  public static final String NAME = "system";
  public static final String PATH = "/" + NAME;

  /**
   * Can answer in JSON or plain text; content negotiation chooses between them.
   */
  @GET
  @Path("threads")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  ThreadDump threadDump();

  @PUT
  @Path("buffers")
  void flushBuffers();

  /**
   * logLevel defaults to INFO and flush to true when absent; message has no default.
   */
  @PUT
  @Path("logging/test")
  void testLogging(@QueryParam("logLevel") @DefaultValue("INFO") String logLevel,
                   @QueryParam("message") String message,
                   @QueryParam("flush") @DefaultValue("true") Boolean flush)
    throws RESTError;

  @GET
  @Path("metricNames")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String,Collection<String>> getMetricNames(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix);

  /**
   * pretty and showSamples are boxed and may be null; rateUnit and durationUnit arrive as strings
   * here, while MetricResponse holds them as TimeUnit.
   */
  @GET
  @Path("metric/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  MetricResponse getSingleMetric(
    @PathParam("name") String name,
    @QueryParam("pretty") Boolean pretty,
    @QueryParam("rateUnit") String rateUnit,
    @QueryParam("durationUnit") String durationUnit,
    @QueryParam("showSamples") Boolean showSamples);

  /**
   * Same options as getSingleMetric, with pattern and prefix in place of one name, as in
   * getMetricNames.
   */
  @GET
  @Path("metrics")
  @Produces(MediaType.APPLICATION_JSON)
  MetricResponse getMetrics(
    @QueryParam("pretty") Boolean pretty,
    @QueryParam("rateUnit") String rateUnit,
    @QueryParam("durationUnit") String durationUnit,
    @QueryParam("showSamples") Boolean showSamples,
    @QueryParam("pattern") String pattern,
    @QueryParam("prefix") String prefix);

  @GET
  @Path("ping")
  @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
  String ping();

  @GET
  @Path("status")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  ServiceStatus.ServiceStatusSet getStatus();

  class ThreadDump {
    final ThreadInfo[] threads;

    public ThreadDump(ThreadInfo[] threads) {
      this.threads = threads;
    }

    public ThreadInfo[] getThreads() {
      return threads;
    }
  }

  /**
   * Carries a registry together with output settings rather than rendered metrics; each field is
   * final and set once by the constructor.
   */
  class MetricResponse {

    final MetricRegistry metricRegistry;
    final Boolean pretty;
    final TimeUnit rateUnit;
    final TimeUnit durationUnit;
    final boolean showSamples;

    public MetricResponse(MetricRegistry metricRegistry, Boolean pretty, TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
      this.metricRegistry = metricRegistry;
      this.pretty = pretty;
      this.durationUnit = durationUnit;
      this.rateUnit = rateUnit;
      this.showSamples = showSamples;
    }

    public MetricRegistry getMetricRegistry() {
      return metricRegistry;
    }

    /**
     * A null pretty flag reads as false, so callers need no null check; showSamples is a primitive
     * and cannot be null.
     */
    public boolean isPretty() {
      if (pretty == null) {
        return false;
      }
      return pretty.booleanValue();
    }

    public TimeUnit getRateUnit() {
      return rateUnit;
    }

    public TimeUnit getDurationUnit() {
      return durationUnit;
    }

    public boolean isShowSamples() {
      return showSamples;
    }
  }

}
