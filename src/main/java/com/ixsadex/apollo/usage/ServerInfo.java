/*
 * Gives the cluster one shared ID, kept in a fixed ZooKeeper node. Whichever server finds the node
 * missing creates it with a random UUID, and every other server reads that value back. init runs
 * once the Curator component is ready. Until then, or if the ZooKeeper read fails, getClusterId
 * returns null.
 */
package com.ixsadex.apollo.usage;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ServerInfo {
  private static final Logger LOG = LoggerFactory.getLogger(ServerInfo.class);

  private String CLUSTER_ID_ZK_PATH = "/cluster-id";
  private String clusterId;

  @Inject
  public ServerInfo(CuratorComponent curatorComponent) {
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    initClusterId(curatorComponent.get());
  }

  private void initClusterId(CuratorFramework curator) {
    try {
      // Check-then-create can race: if two servers both see the node missing, the second create
      // fails, and that server then reads the ID that the first one stored.
      if (curator.checkExists().forPath(CLUSTER_ID_ZK_PATH) != null) {
        byte[] bytes = curator.getData().forPath(CLUSTER_ID_ZK_PATH);
        // The ID is stored as UTF-8 bytes, so it is decoded with the same charset.
        clusterId = new String(bytes, Charset.forName("UTF-8"));
      } else {
        // A random UUID makes a collision between clusters practically impossible.
        clusterId = UUID.randomUUID().toString();
        try {
          curator.create().forPath(CLUSTER_ID_ZK_PATH, clusterId.getBytes(Charset.forName("UTF-8")));
        } catch (KeeperException.NodeExistsException e) {
          byte[] bytes = curator.getData().forPath(CLUSTER_ID_ZK_PATH);
          clusterId = new String(bytes, Charset.forName("UTF-8"));
        }
      }
    } catch (Exception e) {
      // Failures are only logged. If create fails with anything other than NodeExistsException,
      // the generated UUID stays in memory even though it was never stored.
      LOG.warn("Could not read/write cluster id from/to Zk", e);
    }
  }

  public String getClusterId() {
    return clusterId;
  }
}
