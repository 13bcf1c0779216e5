/*
 * Counts a Solr collection's documents with a match-all search, and totals its /select request
 * count and time by fetching the admin mbeans JSON of each of its cores and adding up the matching
 * stats. For a SolrCloud client the cores come from the collection's shard and replica info. For
 * any other client the collection name itself is taken as the one core, at the client's base URI.
 * Every mbeans fetch is timed by the one Timer this singleton holds.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.Utils;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.ZookeeperAPI;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Figures of a Solr collection read from Solr: its number of documents, and the requests its
 * /select handler served with their total time, summed over the cores of its active replicas.
 */
@Singleton
public class CollectionMetricHelper {

  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;
  private final Timer timer;

  @Inject
  public CollectionMetricHelper(SearchClusterComponent searchClusterComponent, ClientComponent clientComponent,
                                MetricRegistry metricRegistry) {
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
    // The timer is named from this class plus "requests" and measures each per-core mbeans HTTP
    // fetch.
    this.timer = metricRegistry.timer(MetricRegistry.name(CollectionMetricHelper.class, "requests"));
  }

  public long getNumberOfDocuments(SolrClient solrClient, String solrCollection) throws SolrAPIException, IOException {
    SearchAPI.SearchRequest request = new SearchAPI.SearchRequest(solrCollection, "*:*", "select");
    // rows=0 makes Solr return no documents, so the response carries only the count in numFound.
    request.additionalParams.putSingle("rows", "0");
    return solrClient.getSearchAPI().doSearch(request).response.numFound;
  }

  public RequestsAndTime getAggregatedSearchStats(Collection collection) throws SolrAPIException, IOException {
    // The client is found by the collection's id, but Solr is queried by solrParams.name, which
    // may differ from the id.
    return getAggregatedSearchStats(searchClusterComponent.getSolrClientForCollection(collection.id),
        collection.solrParams.name);
  }

  public RequestsAndTime getAggregatedSearchStats(SolrClient solrClient, String solrCollection)
      throws SolrAPIException, IOException {
    // core name -> base URL of its node
    Map<String, String> cores = new LinkedHashMap<>();
    // Keyed by core name, so a core listed twice is fetched once; replicas whose state is anything
    // but "active" are skipped, and their counts are left out of the totals.
    if (solrClient instanceof SolrCloudClient) {
      ZookeeperAPI.CollectionInfo info = ((SolrCloudClient) solrClient).getCollectionInfo(solrCollection);
      for (ZookeeperAPI.ShardInfo shard : info.shards.values()) {
        for (ZookeeperAPI.ReplicaInfo replica : shard.replicas.values()) {
          if ("active".equals(replica.state)) {
            cores.put(replica.core, replica.baseUrl);
          }
        }
      }
    } else {
      // Standalone Solr: the collection name serves as the core name at the client's base URI.
      cores.put(solrCollection, solrClient.getBaseUri());
    }

    long requests = 0;
    float totalTime = 0;
    for (Map.Entry<String, String> core : cores.entrySet()) {
      // Asks the core's mbeans handler for the stats of the QUERY category's /select handler, as
      // JSON.
      String url = Utils.url(core.getValue(), core.getKey() + "/admin/mbeans",
          "stats", "true", "cat", "QUERY", "key", "/select", "wt", "json");
      JsonNode mbeans = Utils.MAPPER.readTree(Utils.get(clientComponent.getJerseyClient(), timer, url));
      // "solr-mbeans": ["QUERY", {"/select": {"stats": {...}}}]; Solr 5 names the stats
      // "requests" and "totalTime" (ms), Solr 7 and later "QUERY./select.requests" and
      // "QUERY./select.totalTime" (ns)
      Iterator<Map.Entry<String, JsonNode>> stats = mbeans.path("solr-mbeans").path(1).path("/select").path("stats").getFields();
      while (stats.hasNext()) {
        Map.Entry<String, JsonNode> stat = stats.next();
        if (stat.getKey().equals("requests") || stat.getKey().endsWith("/select.requests")) {
          requests += stat.getValue().asLong();
        } else if (stat.getKey().equals("totalTime")) {
          totalTime += stat.getValue().asDouble();
        } else if (stat.getKey().endsWith("/select.totalTime")) {
          // Nanoseconds to milliseconds, so both formats sum in ms: a totalTime of 2500000 adds
          // 2.5.
          totalTime += stat.getValue().asDouble() / 1000000;
        }
      }
    }
    // With no cores, such as a cloud collection without active replicas, this is 0 requests and 0
    // time, not an error.
    return new RequestsAndTime(requests, totalTime);
  }

  /**
   * totalTime is in milliseconds, summed over the cores like requests.
   */
  public static class RequestsAndTime {
    public final long requests;
    public final float totalTime;

    public RequestsAndTime(long requests, float totalTime) {
      this.requests = requests;
      this.totalTime = totalTime;
    }
  }
}
