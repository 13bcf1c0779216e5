/*
 * Serves the list of registered search clusters and, for one cluster, the system info of its Solr
 * nodes. Both endpoints go through the search cluster component. The list comes from its store.
 * The info request first gets the cluster's Solr client, then asks either that client's single
 * base URI or, for SolrCloud, nodes taken from the client's live-nodes cache. A named node that is
 * not live gives a 400, and Solr or I/O failures give a 500.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The registered search clusters and the system info of their Solr nodes, read by the Solr
 * metrics log.
 */
@Path("/searchCluster")
@ServiceName("searchCluster")
public class SearchClusterResource extends AbstractResource implements SearchClusterClientResource {

  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SearchClusterResource(SearchClusterComponent searchClusterComponent, ServiceInstanceFactory serviceFactory) {
    super(serviceFactory);
    this.searchClusterComponent = searchClusterComponent;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public List<SearchCluster> listSearchClusters() throws RESTError {
    // The store's items are returned as they are, with no filtering or paging here.
    return searchClusterComponent.getSearchClusterStore().getItems();
  }

  /**
   * A standalone Solr is its one node, keyed by its base URL; in SolrCloud a node left unnamed is
   * any live one.
   */
  @GET
  @Path("{id}/info/system")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Map<String, InfoAPI.SystemInfo> getSystemInfo(@PathParam("id") String id,
                                                       @QueryParam("node") String node,
                                                       @QueryParam("allNodes") @DefaultValue("false") Boolean allNodes)
    throws RESTError {
    // The kind of client returned decides the branch below, so the same id may be answered per
    // node or per base URI.
    SolrClient client = searchClusterComponent.getSolrClientForSearchCluster(id);
    Map<String, InfoAPI.SystemInfo> infos = new HashMap<>();
    try {
      if (client.isCloud()) {
        SolrCloudClient cloud = (SolrCloudClient) client;
        Set<String> liveNodes = cloud.getSolrLiveNodesCache().getLiveNodes();
        // This check is skipped when allNodes is true, because the node parameter is then ignored.
        // For example, node=n1 with allNodes=false must be in the live-node set, or the call fails
        // before any Solr node is contacted.
        if (!allNodes && node != null && !liveNodes.contains(node)) {
          throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Unknown live node: " + node, null);
        }
        // Picks the nodes to ask: every live node when allNodes is true, else the named node, else
        // the first one the live-node set yields. The map gets one entry per node asked, keyed by
        // node name.
        for (String name : allNodes ? liveNodes : Collections.singleton(node != null ? node : liveNodes.iterator().next())) {
          infos.put(name, cloud.getInfoAPI(name).getSystemInfo());
        }
      } else {
        // For a standalone Solr, node and allNodes are ignored, and the only entry is keyed by the
        // client's base URI.
        infos.put(client.getBaseUri(), client.getInfoAPI().getSystemInfo());
      }
    } catch (SolrAPIException | IOException e) {
      // A failure on any node aborts the whole call, and entries already gathered from earlier
      // nodes are not returned.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error communicating with Solr", e);
    }
    return infos;
  }
}
