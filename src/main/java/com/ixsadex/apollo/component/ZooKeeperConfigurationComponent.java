package com.ixsadex.apollo.component;

import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration.Configuration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration properties kept in ZooKeeper, one node per key under {@link #CONFIG_PATH} holding
 * the value as JSON. They fill the "zk.placeholder" slot of the installed configuration, so they
 * override the classpath defaults but not local files, environment or system properties. The slot
 * follows changes made on any node.
 */
@AutoBindSingleton
@Singleton
public class ZooKeeperConfigurationComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperConfigurationComponent.class);

  public static final String CONFIG_PATH = "/config";

  private final CuratorComponent curatorComponent;
  private final Configuration zkConfiguration;
  private final ObjectMapper mapper = new ObjectMapper();
  private PathChildrenCache cache;

  @Inject
  public ZooKeeperConfigurationComponent(CuratorComponent curatorComponent) {
    this.curatorComponent = curatorComponent;
    // the empty slot ApolloConfigurationFactory keeps for the settings stored in ZooKeeper
    zkConfiguration = ((AggregatedConfiguration) ConfigurationManager.getConfigInstance())
        .getConfiguration(ApolloConfigurationFactory.ZK_CONFIG_PLACEHOLDER);
  }

  @WhenReady
  public void init(CuratorComponent curator) throws Exception {
    // true caches node data, which apply needs in order to decode the values.
    cache = new PathChildrenCache(curator.get(), CONFIG_PATH, true);
    cache.getListenable().addListener(new PathChildrenCacheListener() {
      @Override
      public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        // Only child node events change the slot; connection events fall to default and leave it
        // as it is.
        switch (event.getType()) {
          case CHILD_ADDED:
          case CHILD_UPDATED:
            apply(event.getData());
            break;
          case CHILD_REMOVED:
            // The key is the node name, as in setProperty.
            zkConfiguration.clearProperty(ZKPaths.getNodeFromPath(event.getData().getPath()));
            break;
          default:
            break;
        }
      }
    });
    // BUILD_INITIAL_CACHE fills the cache before start returns and does not post events for those
    // nodes, so the loop below applies them. The listener added above catches changes after that.
    cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    for (ChildData child : cache.getCurrentData()) {
      apply(child);
    }
    LOG.info("Loaded " + cache.getCurrentData().size() + " configuration properties from ZooKeeper");
  }

  /**
   * Stores the value in ZooKeeper, where every node picks it up, and sets it here at once. A null
   * value removes the property.
   */
  public void setProperty(String key, Object value) {
    // A key is one node name under /config. A '/' would make a deeper path, and an empty key would
    // name /config itself.
    if (key == null || key.isEmpty() || key.contains("/")) {
      throw new IllegalArgumentException("Invalid configuration key '" + key + "'");
    }
    final CuratorFramework curator = curatorComponent.get();
    final String path = ZKPaths.makePath(CONFIG_PATH, key);
    try {
      if (value == null) {
        try {
          // A missing node is not an error; the local slot is cleared either way.
          curator.delete().forPath(path);
        } catch (KeeperException.NoNodeException e) {
          // already gone
        }
        zkConfiguration.clearProperty(key);
        return;
      }
      final byte[] bytes = mapper.writeValueAsBytes(value);
      try {
        // Creates the node first and overwrites it when it already exists; creatingParentsIfNeeded
        // also makes /config on first use.
        curator.create().creatingParentsIfNeeded().forPath(path, bytes);
      } catch (KeeperException.NodeExistsException e) {
        curator.setData().forPath(path, bytes);
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not store configuration property '" + key + "' in ZooKeeper", e);
    }
    // The value is set here without waiting for the cache event. The event then sets the value
    // decoded from JSON, which may differ in type from the object given.
    zkConfiguration.setProperty(key, value);
  }

  private void apply(ChildData child) {
    final String key = ZKPaths.getNodeFromPath(child.getPath());
    final Object value = decode(child.getData());
    // An empty node clears the key instead of setting an empty value.
    if (value == null) {
      zkConfiguration.clearProperty(key);
    } else {
      zkConfiguration.setProperty(key, value);
    }
  }

  /**
   * Values are JSON; a node written by hand with plain text is taken as that text.
   */
  private Object decode(byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      return null;
    }
    try {
      return mapper.readValue(bytes, Object.class);
    } catch (IOException e) {
      // Example: the text abc is not JSON and is kept as "abc", while the text 42 parses as the
      // number 42.
      return new String(bytes, Charsets.UTF_8);
    }
  }

  @PreDestroy
  public void close() throws IOException {
    // cache stays null when init never ran.
    if (cache != null) {
      cache.close();
    }
  }
}
