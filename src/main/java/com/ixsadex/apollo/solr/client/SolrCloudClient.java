package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SolrCloud cluster, reached through its ZooKeeper: the cluster state and configsets are read
 * there, and admin and search requests go to one of the live nodes, which forwards them to the
 * nodes holding the collection.
 */
public class SolrCloudClient extends SolrClient {
  private static final Logger LOG = LoggerFactory.getLogger(SolrCloudClient.class);

  private static final int ZK_TIMEOUT_MILLIS = 30000;

  private final String zkConnect;
  private final SolrZkClient zkClient;
  private final ZkStateReader zkStateReader;
  private final ZookeeperAPI zookeeperAPI;
  private final ZkConfManager zkConfManager;
  private final SolrLiveNodesCache liveNodesCache = new SolrLiveNodesCache();

  /**
   * Connects to Solr's ZooKeeper and starts watching the live nodes.
   *
   * @param zkConnect ZooKeeper connect string, with Solr's chroot if any, e.g. "127.0.0.1:2181/solr"
   */
  public SolrCloudClient(String zkConnect) {
    this.zkConnect = zkConnect;
    // The same 30 s serves as session and connect timeout.
    zkClient = new SolrZkClient(zkConnect, ZK_TIMEOUT_MILLIS, ZK_TIMEOUT_MILLIS);
    zkStateReader = new ZkStateReader(zkClient);
    try {
      // Watchers must be in place before getBaseUri, which reads the live nodes from this cluster
      // state.
      zkStateReader.createClusterStateWatchersAndUpdate();
    } catch (KeeperException | InterruptedException e) {
      // The constructor throws, so close() will never run. Everything already opened is released
      // here, including the HTTP clients made by SolrClient's constructor.
      zkStateReader.close();
      zkClient.close();
      adminClient.destroy();
      searchClient.close();
      throw new IllegalStateException("Could not read the Solr cluster state from ZooKeeper " + zkConnect, e);
    }
    zookeeperAPI = new ZookeeperAPI(zkClient);
    zkConfManager = new ZkConfManager(zkClient);
  }

  @Override
  public boolean isCloud() {
    return true;
  }

  /**
   * A live node picked at random.
   */
  @Override
  public String getBaseUri() {
    // Copied to a list to pick by index. With no live node, any request fails here with
    // IllegalStateException.
    List<String> nodes = new ArrayList<>(liveNodesCache.getLiveNodes());
    if (nodes.isEmpty()) {
      throw new IllegalStateException("No live Solr node in " + zkConnect);
    }
    // Each call may pick a different node, which spreads requests over the cluster.
    return zkStateReader.getBaseUrlForNodeName(nodes.get(ThreadLocalRandom.current().nextInt(nodes.size())));
  }

  public SolrLiveNodesCache getSolrLiveNodesCache() {
    return liveNodesCache;
  }

  /**
   * The system info handler of the live node of that name, e.g. "127.0.0.1:8983_solr".
   */
  public InfoAPI getInfoAPI(String nodeName) {
    return new InfoAPI(adminClient, metrics, zkStateReader.getBaseUrlForNodeName(nodeName));
  }

  public ZkConfManager getZkConfManager() {
    return zkConfManager;
  }

  public ZookeeperAPI.CollectionInfo getCollectionInfo(String collection) throws SolrAPIException, IOException {
    return zookeeperAPI.getCollectionInfo(collection);
  }

  @Override
  public boolean collectionExists(String collection) throws SolrAPIException {
    return zookeeperAPI.collectionExists(collection);
  }

  @Override
  public List<String> listCollections() throws SolrAPIException {
    return zookeeperAPI.listCollections();
  }

  /**
   * Creates the collection with the configset, which must be in ZooKeeper already; null counts
   * default to 1. Returns once Solr has created the cores.
   */
  public void createCollection(String collection, Integer numShards, Integer replicationFactor, String configSet)
      throws SolrAPIException, IOException {
    // A null count means 1. maxShardsPerNode is shards times replicas, e.g. 2 × 2 = 4, so all
    // cores may be placed on a single node.
    int shards = numShards == null ? 1 : numShards;
    int replicas = replicationFactor == null ? 1 : replicationFactor;
    collectionsApi("CREATE", collection, "numShards", Integer.toString(shards),
        "replicationFactor", Integer.toString(replicas), "maxShardsPerNode", Integer.toString(shards * replicas),
        "collection.configName", configSet);
  }

  public void deleteCollection(String collection) throws SolrAPIException, IOException {
    collectionsApi("DELETE", collection);
  }

  /**
   * Reloads every core of the collection, so that they read the configset again. A core that
   * fails to load its new configuration makes this a SolrAPIException; getCoresInitFailures then
   * tells why.
   */
  @Override
  public void reloadCollection(String collection) throws SolrAPIException, IOException {
    collectionsApi("RELOAD", collection);
  }

  /**
   * The load error of a core of the collection, as the nodes holding its replicas report it, or
   * null if none failed (or the nodes could not be asked).
   */
  public String getCoresInitFailures(String collection) {
    try {
      // Sets, so a node holding several replicas is asked only once.
      Set<String> cores = new HashSet<>();
      Set<String> baseUrls = new HashSet<>();
      for (ZookeeperAPI.ShardInfo shard : getCollectionInfo(collection).shards.values()) {
        for (ZookeeperAPI.ReplicaInfo replica : shard.replicas.values()) {
          cores.add(replica.core);
          baseUrls.add(replica.baseUrl);
        }
      }
      for (String baseUrl : baseUrls) {
        // The first failure of one of this collection's cores is returned. Failures of other cores
        // on the same node are ignored.
        for (Map.Entry<String, String> failure : new CoreAdminAPI(adminClient, metrics, baseUrl).getInitFailures().entrySet()) {
          if (cores.contains(failure.getKey())) {
            return failure.getValue();
          }
        }
      }
    } catch (Exception e) {
      LOG.warn("Could not read core init failures of Solr collection '" + collection + "'", e);
    }
    return null;
  }

  /**
   * Sends a Collections API request; Solr reports some failures with status 200 and a "failure"
   * or "exception" section, which are errors here too.
   */
  private void collectionsApi(String action, String collection, String... params) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> all = new MultivaluedHashMap<>();
    all.add("wt", "json");
    all.add("action", action);
    all.add("name", collection);
    // params must hold name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) {
      all.add(params[i], params[i + 1]);
    }
    // One timer covers every Collections API action.
    Timer timer = metrics.timer(MetricRegistry.name(SolrCloudClient.class, "collections-api"));
    // A random live node takes the request and forwards it within the cluster.
    JsonNode res = Utils.MAPPER.readTree(Utils.get(adminClient, timer, Utils.url(getBaseUri(), "admin/collections", all)));
    if (res.has("failure") || res.has("exception")) {
      throw new SolrAPIException("Solr Collections API " + action + " of '" + collection + "' failed: " + res);
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    zkStateReader.close();
    zkClient.close();
  }

  /**
   * The cluster's live nodes, as names such as "127.0.0.1:8983_solr", kept current by a
   * ZooKeeper watch.
   */
  public class SolrLiveNodesCache {
    /**
     * Each call asks the state reader anew, so the answer follows the live-nodes watch without a
     * copy held here.
     */
    public Set<String> getLiveNodes() {
      return zkStateReader.getClusterState().getLiveNodes();
    }
  }
}
