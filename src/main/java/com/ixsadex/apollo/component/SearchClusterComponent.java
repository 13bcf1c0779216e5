package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.StandaloneSolrClient;
import com.ixsadex.apollo.startup.ExternalDependencyPoller;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Solr clients of the search clusters and of the collections in them. A collection is found in
 * the search cluster named by its searchClusterId, under the Solr name of its solrParams; a name
 * that is no known collection stands for the Solr collection of that name in the default search
 * cluster. Clients are made on first use and kept until the program stops.
 */
@AutoBindSingleton
@Singleton
public class SearchClusterComponent {
  private static final Logger LOG = LoggerFactory.getLogger(SearchClusterComponent.class);

  private final SearchClusterStore searchClusterStore;
  private final CollectionComponent collections;
  private final ConfigurationComponent config;
  private final ExternalDependencyPoller poller;

  // by search cluster id
  private final Map<String, SolrClient> solrClients = new HashMap<>();
  private final Map<String, CuratorFramework> curators = new HashMap<>();
  // by search cluster id and Solr collection name
  private final Map<String, org.apache.solr.client.solrj.SolrClient> solrServers = new HashMap<>();
  /**
   * All four maps are read and written only while holding this object's lock.
   */
  private final Map<String, BufferingSolrServer> bufferingSolrServers = new HashMap<>();

  @Inject
  public SearchClusterComponent(SearchClusterStore searchClusterStore, CollectionComponent collections,
                                ConfigurationComponent config, ExternalDependencyPoller poller) {
    this.searchClusterStore = searchClusterStore;
    this.collections = collections;
    this.config = config;
    this.poller = poller;
  }

  /**
   * The store has made the default search cluster by now; DefaultSolrClient is announced ready
   * once its client is built and, for SolrCloud, a Solr node is live.
   */
  @WhenReady
  public void init(SearchClusterStore store) {
    // Returning absent means not ready yet, and the poller calls again. If the default cluster is
    // missing, the lookup throws IllegalArgumentException.
    poller.watch(new Callable<Optional<?>>() {
      @Override
      public Optional<?> call() {
        SolrClient client = getSolrClientForSearchCluster(SearchClusterStore.DEFAULT);
        if (client.isCloud() && ((SolrCloudClient) client).getSolrLiveNodesCache().getLiveNodes().isEmpty()) {
          LOG.info("No live Solr node in the default search cluster yet");
          return Optional.absent();
        }
        return Optional.of(new DefaultSolrClient(client));
      }
    }, 5);
  }

  public SearchClusterStore getSearchClusterStore() {
    return searchClusterStore;
  }

  /**
   * The search cluster of the collection, null if that cluster does not exist.
   */
  public SearchCluster getSearchCluster(String collection) {
    return searchClusterStore.getItem(searchClusterId(collection)).orNull();
  }

  public synchronized SolrClient getSolrClient(SearchCluster searchCluster) {
    // Clients are cached by cluster id, so a cluster whose connect string changes keeps its old
    // client until the program stops.
    SolrClient client = solrClients.get(searchCluster.getId());
    if (client == null) {
      if (searchCluster.isCloud()) {
        client = new SolrCloudClient(searchCluster.getConnectString());
      } else {
        client = new StandaloneSolrClient(searchCluster.getConnectString());
      }
      solrClients.put(searchCluster.getId(), client);
    }
    return client;
  }

  public SolrClient getSolrClientForSearchCluster(String searchClusterId) {
    // The cache is checked under the lock, but the cluster store is read outside it. Two callers
    // may both read, yet getSolrClient checks again under the lock, so each id gets only one
    // client.
    synchronized (this) {
      if (solrClients.containsKey(searchClusterId)) {
        return solrClients.get(searchClusterId);
      }
    }
    return getSolrClient(searchCluster(searchClusterId));
  }

  public SolrClient getSolrClientForCollection(String collection) {
    return getSolrClientForSearchCluster(searchClusterId(collection));
  }

  /**
   * A client on Solr's ZooKeeper of the collection's (SolrCloud) search cluster, where its
   * configset lives.
   */
  public synchronized CuratorFramework getCurator(String collection) {
    // An unknown cluster throws IllegalArgumentException, and a non-SolrCloud cluster throws
    // IllegalStateException.
    SearchCluster searchCluster = searchCluster(searchClusterId(collection));
    CuratorFramework curator = curators.get(searchCluster.getId());
    if (curator == null) {
      if (!searchCluster.isCloud()) {
        throw new IllegalStateException("Search cluster '" + searchCluster.getId() + "' is not a SolrCloud cluster");
      }
      // The client retries a failed ZooKeeper operation up to 3 times, sleeping exponentially
      // longer from a base of 1000 ms.
      curator = CuratorFrameworkFactory.newClient(searchCluster.getConnectString(), new ExponentialBackoffRetry(1000, 3));
      curator.start();
      curators.put(searchCluster.getId(), curator);
    }
    return curator;
  }

  /**
   * A SolrJ client sending to the collection.
   */
  public synchronized org.apache.solr.client.solrj.SolrClient getSolrServer(String collection) throws MalformedURLException {
    // Example: collection "orders" with searchClusterId "c1" and Solr name "orders_v2" gives the
    // key "c1/orders_v2". Collections naming the same cluster and Solr collection share one
    // client.
    String key = solrServerKey(collection);
    org.apache.solr.client.solrj.SolrClient server = solrServers.get(key);
    if (server == null) {
      SearchCluster searchCluster = searchCluster(searchClusterId(collection));
      if (searchCluster.isCloud()) {
        CloudSolrClient cloudServer = new CloudSolrClient(searchCluster.getConnectString());
        cloudServer.setDefaultCollection(solrName(collection));
        server = cloudServer;
      } else {
        // The connect string is taken as a base URL, and the Solr collection name is appended as a
        // path segment.
        server = new HttpSolrClient(searchCluster.getConnectString() + "/" + solrName(collection));
      }
      solrServers.put(key, server);
    }
    return server;
  }

  /**
   * A client of the collection that sends added documents in batches.
   */
  public synchronized BufferingSolrServer getBufferingSolrServer(String collection) throws MalformedURLException {
    String key = solrServerKey(collection);
    BufferingSolrServer server = bufferingSolrServers.get(key);
    if (server == null) {
      // getSolrServer is also synchronized on this object; the lock is reentrant, so the nested
      // call does not block.
      server = new BufferingSolrServer(getSolrServer(collection));
      bufferingSolrServers.put(key, server);
    }
    return server;
  }

  /**
   * The collection's commitWithin (ms), else the setting for the collections.
   */
  public int getCommitWithin(String collection) {
    Collection c = collections.getItem(collection).orNull();
    // Example: a collection without its own commitWithin uses config.solrCommitWithin, as does a
    // name that is no known collection.
    return c != null && c.commitWithin != null ? c.commitWithin : config.solrCommitWithin;
  }

  @PreDestroy
  public synchronized void close() {
    // Buffering clients are shut down before the SolrJ clients they send through.
    for (BufferingSolrServer server : bufferingSolrServers.values()) {
      server.shutdown();
    }
    for (org.apache.solr.client.solrj.SolrClient server : solrServers.values()) {
      server.shutdown();
    }
    for (SolrClient client : solrClients.values()) {
      try {
        client.close();
      } catch (IOException e) {
        LOG.warn("Could not close Solr client", e);
      }
    }
    for (CuratorFramework curator : curators.values()) {
      curator.close();
    }
  }

  /**
   * A missing cluster throws IllegalArgumentException rather than returning null.
   */
  private SearchCluster searchCluster(String searchClusterId) {
    ItemReadStore.ItemAndVersion<SearchCluster> searchCluster = searchClusterStore.getItem(searchClusterId);
    if (!searchCluster.isPresent()) {
      throw new IllegalArgumentException("Search cluster '" + searchClusterId + "' does not exist");
    }
    return searchCluster.get();
  }

  private String searchClusterId(String collection) {
    Collection c = collections.getItem(collection).orNull();
    // A name that is no known collection, or one without a searchClusterId, maps to the default
    // search cluster.
    return c != null && c.searchClusterId != null ? c.searchClusterId : SearchClusterStore.DEFAULT;
  }

  private String solrName(String collection) {
    Collection c = collections.getItem(collection).orNull();
    // Without a Solr name in its solrParams, a collection is addressed in Solr by its own name.
    return c != null && c.solrParams != null && c.solrParams.name != null ? c.solrParams.name : collection;
  }

  private String solrServerKey(String collection) {
    return searchClusterId(collection) + "/" + solrName(collection);
  }

  /**
   * The client of the default search cluster; announced ready once that cluster can be used.
   */
  public static class DefaultSolrClient {
    public final SolrClient solrClient;

    public DefaultSolrClient(SolrClient solrClient) {
      this.solrClient = solrClient;
    }
  }
}
