/*
 * Runs the UsageMonitor only on the instance that wins a ZooKeeper leader election held through
 * Curator's LeaderLatch. The constructor builds the latch and registers this object as its
 * listener. start, called once the Curator component is ready, joins the election. The latch then
 * calls isLeader or notLeader as leadership changes, and these start or stop the monitor. shutdown
 * closes the latch, which leaves the election.
 */
package com.ixsadex.apollo.usage;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class LeaderComponent implements LeaderLatchListener {
  private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);

  private final CuratorFramework curator;
  private final LeaderLatch leaderLatch;
  private final UsageMonitor monitor;

  @Inject
  public LeaderComponent(CuratorComponent curatorComponent, Injector injector) {
    this.curator = curatorComponent.get();
    // Every instance builds the same path, "/leaders/UsageMonitor", so all of them compete in one
    // election.
    this.leaderLatch = new LeaderLatch(curator, "/leaders/" + UsageMonitor.class.getSimpleName());
    this.leaderLatch.addListener(this);
    this.monitor = injector.getInstance(UsageMonitor.class);
  }

  @WhenReady
  public void start(CuratorComponent curatorComponent) throws Exception {
    LOG.debug("Starting leader election process for " + monitor.getClass().getName());
    // The latch is started only here, after Curator is ready, so the election never begins against
    // a client that is not yet usable.
    this.leaderLatch.start();
  }

  @PreDestroy
  public void shutdown() throws IOException {
    this.leaderLatch.close();
  }

  @Override
  public void isLeader() {
    LOG.debug("I am the leader, starting " + monitor.getClass().getName());
    // Latch callbacks run on a Curator thread, so start returns quickly and the actual scheduling
    // happens later.
    this.monitor.start();
  }

  @Override
  public void notLeader() {
    LOG.debug("I am not the leader anymore, shutting down " + monitor.getClass().getName());
    this.monitor.shutdown();
  }
}
