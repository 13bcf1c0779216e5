/*
 * Answers usage requests by concatenating the metrics of injected metrics sources into one list. A
 * request reads either the local set or the cluster set of sources, optionally preceded by the
 * server info source. Each source is read through one helper that logs and skips failures, so the
 * remaining sources still contribute.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.usage.source.ClusterMetricsSource;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.ixsadex.apollo.usage.source.MetricsSource;
import com.ixsadex.apollo.usage.source.ServerInfoMetricsSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers the usage metrics from the metrics sources bound in this process. A source that fails
 * is left out of the answer.
 */
@Path("/usage")
@ServiceName("usage")
public class UsageResource extends AbstractResource implements UsageClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(UsageResource.class);

  /**
   * These two sets are injected, and a request reads only one of them, chosen by the local query
   * parameter.
   */
  private final Set<ClusterMetricsSource> clusterSources;
  private final Set<LocalMetricsSource> localSources;
  private final ServerInfoMetricsSource serverInfoSource;

  @Inject
  public UsageResource(Set<ClusterMetricsSource> clusterSources, Set<LocalMetricsSource> localSources,
                       ServerInfoMetricsSource serverInfoSource, ServiceInstanceFactory serviceFactory) {
    super(serviceFactory);
    this.clusterSources = clusterSources;
    this.localSources = localSources;
    this.serverInfoSource = serverInfoSource;
  }

  /**
   * Result order is the server info metrics first when serverInfo=true, then the chosen set's
   * metrics in its iteration order. For example, local=true&serverInfo=false reads only the local
   * sources. An empty set with serverInfo=false yields an empty list, not an error.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public List<MetricValue> getUsageMetrics(@QueryParam("local") @DefaultValue("false") boolean local,
                                           @QueryParam("serverInfo") @DefaultValue("false") boolean serverInfo)
    throws RESTError {
    List<MetricValue> metrics = new ArrayList<>();
    if (serverInfo) {
      add(metrics, serverInfoSource);
    }
    for (MetricsSource source : local ? localSources : clusterSources) {
      add(metrics, source);
    }
    return metrics;
  }

  /**
   * Catches every Exception, so one source's failure neither fails the request nor removes metrics
   * other sources already added. A source that throws adds nothing, since addAll runs only after
   * getMetrics returns.
   */
  private static void add(List<MetricValue> metrics, MetricsSource source) {
    try {
      metrics.addAll(source.getMetrics());
    } catch (Exception e) {
      LOG.warn("Could not read usage metrics from " + source.getClass().getSimpleName() + ", skipping", e);
    }
  }
}
