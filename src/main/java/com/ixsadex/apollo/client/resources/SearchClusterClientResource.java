package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.InfoAPI;

import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The registered search clusters (Solr installations), served by SearchClusterResource; callers
 * treat the service as optional.
 */
@ServiceName("searchCluster")
@Path("/searchCluster")
public interface SearchClusterClientResource {

  /**
   * This lists every registered search cluster and takes no filter or paging parameters.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  List<SearchCluster> listSearchClusters() throws RESTError;

  /**
   * Solr's system info (/admin/info/system) of the cluster's nodes, keyed by node name: of one node,
   * or of every live node when allNodes is true.
   */
  @GET
  @Path("{id}/info/system")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id,
                                                @QueryParam("node") String node,
                                                @QueryParam("allNodes") @DefaultValue("false") Boolean allNodes)
    throws RESTError;
}
