/*
 * Reads SolrCloud collection state from Solr's ZooKeeper through a SolrZkClient. Each collection's
 * state lives in /collections/{name}/state.json, whose JSON maps the collection name to its shards
 * and each shard to its replicas. getCollectionInfo parses that file into CollectionInfo, while
 * collectionExists and listCollections only check that the file exists. ZooKeeper failures are
 * rethrown as SolrAPIException.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.type.TypeReference;

/**
 * The SolrCloud cluster state as Solr keeps it in its ZooKeeper: one state.json per collection
 * under /collections.
 */
public class ZookeeperAPI {
  public static final String COLLECTIONS_ZKNODE = "/collections";

  private final SolrZkClient zkClient;

  public ZookeeperAPI(SolrZkClient zkClient) {
    this.zkClient = zkClient;
  }

  /**
   * The collection's shards and replicas, read fresh from ZooKeeper.
   */
  public CollectionInfo getCollectionInfo(String collection) throws SolrAPIException, IOException {
    byte[] data;
    try {
      // No watcher and no Stat are passed; the final true makes SolrZkClient retry on connection
      // loss.
      data = zkClient.getData(statePath(collection), null, null, true);
    } catch (KeeperException.NoNodeException e) {
      throw new SolrAPIException("Solr collection '" + collection + "' does not exist", e);
    } catch (KeeperException | InterruptedException e) {
      throw new SolrAPIException("Could not read the state of Solr collection '" + collection + "'", e);
    }
    // The file's single top-level key is the collection name; get returns null if that key is
    // absent.
    Map<String, CollectionInfo> state = Utils.MAPPER.readValue(data, new TypeReference<Map<String, CollectionInfo>>() {});
    return state.get(collection);
  }

  public boolean collectionExists(String collection) throws SolrAPIException {
    try {
      // Only state.json is checked, so a /collections child without it counts as absent.
      return zkClient.exists(statePath(collection), true);
    } catch (KeeperException | InterruptedException e) {
      throw new SolrAPIException("Could not read the Solr cluster state", e);
    }
  }

  /**
   * The collections that have a state, leaving out those still being created or deleted.
   */
  public List<String> listCollections() throws SolrAPIException {
    List<String> res = new ArrayList<>();
    try {
      for (String name : zkClient.getChildren(COLLECTIONS_ZKNODE, null, true)) {
        // Children without a state.json are skipped, which matches collectionExists.
        if (zkClient.exists(statePath(name), true)) {
          res.add(name);
        }
      }
    } catch (KeeperException.NoNodeException e) {
      // no collection was ever created
    } catch (KeeperException | InterruptedException e) {
      throw new SolrAPIException("Could not read the Solr cluster state", e);
    }
    return res;
  }

  /**
   * For example, "books" gives "/collections/books/state.json".
   */
  private static String statePath(String collection) {
    return COLLECTIONS_ZKNODE + "/" + collection + "/state.json";
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CollectionInfo {
    /**
     * Keyed by shard name, and each shard's replicas are keyed by replica name.
     */
    public Map<String, ShardInfo> shards;
    public Map<String, Object> router;
    public String replicationFactor;
    public String maxShardsPerNode;
    public String autoAddReplicas;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ShardInfo {
    public String range;
    public String state;
    public Map<String, ReplicaInfo> replicas;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ReplicaInfo {
    public String core;
    @JsonProperty("base_url")
    public String baseUrl;
    @JsonProperty("node_name")
    public String nodeName;
    public String state;
    public String leader;
  }
}
