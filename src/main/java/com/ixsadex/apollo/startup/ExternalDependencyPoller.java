package com.ixsadex.apollo.startup;

import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.startup.events.ReadyEvent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls for a dependency that lives outside this process; once the poll answers a present value,
 * a {@link ReadyEvent} for that value is posted and the polling stops.
 */
@Singleton
public class ExternalDependencyPoller {
  private static final Logger log = LoggerFactory.getLogger(ExternalDependencyPoller.class);

  private final EventBus eventBus;
  /**
   * One daemon thread runs every poll, so polls never overlap and a poller left running does not
   * keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("dependency-poller-%d").build());

  @Inject
  public ExternalDependencyPoller(EventBus eventBus) {
    this.eventBus = eventBus;
  }

  /**
   * Calls the dependency now and then every intervalSeconds until it answers a present value.
   */
  public void watch(final Callable<Optional<?>> dependency, final int intervalSeconds) {
    // Even the first call runs on the poller thread, so watch returns at once and never throws
    // what the dependency throws.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        Optional<?> found = Optional.absent();
        // A call that throws counts as absent, so it is tried again after the interval.
        try {
          found = dependency.call();
        } catch (Exception e) {
          log.warn("Polling for a dependency failed, trying again in " + intervalSeconds + "s", e);
        }
        if (found.isPresent()) {
          eventBus.post(new ReadyEvent(found.get()));
        } else if (!executor.isShutdown()) {
          // The same task is rescheduled, so each watch has at most one poll pending.
          executor.schedule(this, intervalSeconds, TimeUnit.SECONDS);
        }
      }
    });
  }

  @PreDestroy
  public void shutdown() {
    // Interrupts a poll that is running and drops those pending.
    executor.shutdownNow();
  }
}
