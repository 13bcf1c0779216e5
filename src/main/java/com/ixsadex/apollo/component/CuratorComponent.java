package com.ixsadex.apollo.component;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.Constants;
import com.ixsadex.apollo.startup.events.ReadyEvent;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process's one ZooKeeper client. It is built and started in the constructor, so get() never
 * returns null, but operations block (and retry) until the connection is up. Once the first
 * connection is made a ReadyEvent for this component is posted, which is what the @WhenReady methods
 * taking a CuratorComponent wait for.
 *
 * Settings are read straight from the installed Archaius configuration, because the configuration
 * kept in ZooKeeper can only be read once this client exists.
 */
@AutoBindSingleton
@Singleton
public class CuratorComponent {
  private static final Logger LOG = LoggerFactory.getLogger(CuratorComponent.class);

  public static final String DEFAULT_ZK_CONNECT = "127.0.0.1:2181";
  /**
   * Keeps the platform's nodes apart from those of other ZooKeeper users, such as Solr's
   * /collections.
   */
  public static final String DEFAULT_NAMESPACE = "apollo";

  private final String zkConnect;
  private final CuratorFramework curator;

  @Inject
  public CuratorComponent(final EventBus eventBus) {
    final AbstractConfiguration config = ConfigurationManager.getConfigInstance();
    zkConnect = config.getString(Constants.CURATOR_ZK_CONNECT, DEFAULT_ZK_CONNECT);
    // An empty namespace means no namespace, so paths are then at the ZooKeeper root.
    final String namespace = config.getString(Constants.CURATOR_NAMESPACE, DEFAULT_NAMESPACE);

    // Each operation retries for about three minutes (sleeps of 1s doubling up to 30s) before it
    // fails.
    curator = CuratorFrameworkFactory.builder()
        .connectString(zkConnect)
        .namespace(namespace.isEmpty() ? null : namespace)
        .retryPolicy(new ExponentialBackoffRetry(1000, 10, 30000))
        .build();

    // Registered before start so the first CONNECTED cannot be missed. CONNECTED is reported once,
    // later connections come as RECONNECTED, so the component is announced ready only once.
    curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
      @Override
      public void stateChanged(CuratorFramework client, ConnectionState newState) {
        // Every state is logged, including SUSPENDED and LOST, which do not post anything.
        LOG.info("ZooKeeper connection to " + zkConnect + " is " + newState);
        if (newState == ConnectionState.CONNECTED) {
          // Posted from Curator's connection-state thread.
          eventBus.post(new ReadyEvent(CuratorComponent.this));
        }
      }
    });
    LOG.info("Connecting to ZooKeeper at " + zkConnect + " with namespace '" + namespace + "'");
    // Does not wait for the connection; the constructor returns while connecting goes on.
    curator.start();
  }

  /**
   * The started client; its namespace is already applied, so paths are relative to it.
   */
  public CuratorFramework get() {
    return curator;
  }

  public String getZkConnect() {
    return zkConnect;
  }

  @PreDestroy
  public void close() {
    // After shutdown, operations made through get() fail.
    curator.close();
  }
}
