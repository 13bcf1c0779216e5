/*
 * Serves one Solr node outside SolrCloud, where each core stands for a collection and the base URL
 * given at construction never changes. Reloading, existence checks and listing each build a new
 * CoreAdminAPI on the shared admin client and metrics from SolrClient.
 */
package com.ixsadex.apollo.solr.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A single Solr node, not in SolrCloud mode: its cores are the collections.
 */
public class StandaloneSolrClient extends SolrClient {
  private final String baseUrl;

  /**
   * @param baseUrl the node's URL, e.g. "http://127.0.0.1:8983/solr"
   */
  public StandaloneSolrClient(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  @Override
  public boolean isCloud() {
    return false;
  }

  @Override
  public String getBaseUri() {
    return baseUrl;
  }

  public LukeAPI getLukeAPI() {
    return new LukeAPI(adminClient, metrics, baseUrl);
  }

  public CoreAdminAPI getCoreAdminAPI() {
    return new CoreAdminAPI(adminClient, metrics, baseUrl);
  }

  @Override
  public void reloadCollection(String collection) throws SolrAPIException {
    // The collection name is used directly as the core name.
    getCoreAdminAPI().reloadCore(collection);
  }

  @Override
  public boolean collectionExists(String collection) throws SolrAPIException, IOException {
    // Each call asks the node afresh for its list of cores.
    return getCoreAdminAPI().listCores().contains(collection);
  }

  @Override
  public List<String> listCollections() throws SolrAPIException, IOException {
    return new ArrayList<>(getCoreAdminAPI().listCores());
  }
}
