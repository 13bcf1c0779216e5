package com.ixsadex.apollo.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

/**
 * One daemon thread that runs the process's periodic jobs.
 */
@Singleton
public class ScheduledRunnableComponent {

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("scheduled-runnable-%d").build());

  /**
   * Runs the runnable every period, the first time one period from now.
   */
  public ScheduledFuture<?> schedule(Runnable runnable, long period, TimeUnit unit) {
    // A single thread runs every job, so runs never overlap and one job's long run delays all
    // others. A run that throws stops that job's later runs. The period must be greater than zero.
    return executor.scheduleAtFixedRate(runnable, period, period, unit);
  }

  @PreDestroy
  public void shutdown() {
    // shutdownNow interrupts a running job and drops all pending runs.
    executor.shutdownNow();
  }
}
