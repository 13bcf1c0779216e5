package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Usage metrics of the cluster, or of the one node answering.
 */
@ServiceName("usage")
@Path("/usage")
public interface UsageClientResource {

  /**
   * local: only this node's own metrics (the local sources) instead of the cluster's (the cluster
   * sources, which include the sums of every node's local metrics); serverInfo: the server facts
   * (product, versions, OS, cores) in front.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<MetricValue> getUsageMetrics(@QueryParam("local") @DefaultValue("false") boolean local,
                                    @QueryParam("serverInfo") @DefaultValue("false") boolean serverInfo)
    throws RESTError;
}
