/*
 * Runs the scheduler only on the instance that wins a Curator leader election under
 * /leaders/scheduler. When the application is ready, init takes this instance's URI as its
 * election id, opens the stateful job store and starts the selector with auto-requeue, so the
 * instance rejoins the election after giving up leadership. takeLeadership starts the
 * SchedulerComponent, writes the URI under _redirect in the job store, then holds leadership until
 * isLeader is cleared. stateChanged suspends, resumes or stops the scheduler as the ZooKeeper
 * connection changes, and clears isLeader when the connection is lost.
 */
package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.resources.SchedulerResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderSelector;
import org.apache.curator.framework.recipes.leader.LeaderSelectorListener;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SchedulerLeaderSelectorListener implements LeaderSelectorListener {
  private static final Logger LOG = LoggerFactory.getLogger(SchedulerLeaderSelectorListener.class);

  /**
   * Volatile because stateChanged and the leadership thread both write it while the wait loop
   * reads it.
   */
  private volatile boolean isLeader = false;
  private final SchedulerComponent scheduler;
  private final ServiceInstanceFactory serviceInstanceFactory;
  private LeaderSelector selector;
  private String jobStorePayload;
  private ItemStore<String> jobStore;

  @Inject
  public SchedulerLeaderSelectorListener(SchedulerComponent scheduler,
      ServiceInstanceFactory serviceInstanceFactory,
      StatefulJobStoreFactory jobStoreFactory) {
    this.scheduler = scheduler;
    this.serviceInstanceFactory = serviceInstanceFactory;
  }

  @WhenReady
  public void init(CuratorComponent curator, SearchClusterComponent.DefaultSolrClient solrClient,
      StatefulJobStoreFactory jobStoreFactory) {
    try {
      ServiceInstance<ResourceDescriptor> instance = serviceInstanceFactory.create(SchedulerResource.class);
      jobStorePayload = instance.buildUriSpec();
    } catch (Exception e) {
      throw new RuntimeException("Could not determine this Scheduler's URI", e);
    }

    // Holds the _redirect entry, which names the instance that currently leads.
    jobStore = jobStoreFactory.createJobStore("scheduler", false);

    selector = new LeaderSelector(curator.get(), "/leaders/scheduler", this);
    selector.autoRequeue();
    selector.setId(jobStorePayload);
    selector.start();
  }

  @PreDestroy
  public void close() {
    try {
      // Closing a selector that is already closed throws IllegalStateException, which is tolerated
      // here.
      selector.close();
    } catch (IllegalStateException e) {
      LOG.debug("Could not close leader selector; already closed");
    }
  }

  public boolean isLeader() {
    return isLeader;
  }


  @Override
  public void stateChanged(CuratorFramework client, ConnectionState newState) {
    LOG.info("## newState: " + newState);
    try {
      switch (newState) {
        case LOST:
          // Clearing isLeader ends the wait in takeLeadership, whose own stop call then returns at
          // once because the scheduler field is already null.
          isLeader = false;
          scheduler.stop("ZK connection lost");
          break;
        case RECONNECTED:
          // Resumes only a scheduler that SUSPENDED had paused.
          if (scheduler.isSuspended()) {
            scheduler.resume();
          }
          break;
        case SUSPENDED:
          scheduler.suspend();
          break;
        default:
      }
    } catch (RESTError re) {
      LOG.warn("Caught exception on stateChanged(" + newState + ")", re);
    }

  }


  /**
   * Curator keeps this instance as leader only while this method runs, so every return gives
   * leadership up.
   */
  public void takeLeadership(CuratorFramework client) throws Exception {
    LOG.info("## takeLeadership!");
    try {
      scheduler.start();
      // This instance is advertised as leader only after its scheduler has started.
      jobStore.putItem("_redirect", jobStorePayload);
      isLeader = true;
    } catch (RESTError | RuntimeException e) {
      isLeader = false;
      LOG.warn("Could not start scheduler. Relinquish leadership...", e);
      try {
        scheduler.stop("Could not take leadership.");
      } catch (RESTError re) {
        LOG.warn("Could not stop scheduler! Relinquish leadership anyway.", re);
      }
      // Returning gives up leadership, and autoRequeue lets this instance compete again.
      return;
    }
    // An interrupt clears isLeader, so a cleared isLeader ends the wait.
    while (isLeader) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
        // interrupted: give up leadership
        isLeader = false;
      }
    }
    LOG.info("Relinquish leadership...");
    try {
      scheduler.stop("Not a leader anymore.");
    } catch (RESTError re) {
      LOG.warn("Could not stop scheduler! Relinquish leadership anyway.", re);
    }
  }
}
