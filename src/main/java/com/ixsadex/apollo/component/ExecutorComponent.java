package com.ixsadex.apollo.component;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Makes thread pools. Their threads are daemon threads, so a pool nobody shuts down does not keep
 * the JVM alive; shutting a pool down is up to its user.
 */
@Singleton
public class ExecutorComponent {

  private final MetricRegistry metricRegistry;

  @Inject
  public ExecutorComponent(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  public Builder newBuilder() {
    return new Builder();
  }

  /**
   * A pool that creates threads as needed and reuses idle ones (idle for 60s they end).
   */
  public ListeningExecutorService newCachedThreadPool(String nameFormat) {
    // A cached pool has no upper bound on its threads; each task that finds no idle thread gets a
    // new one.
    return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threadFactory(nameFormat)));
  }

  private static ThreadFactory threadFactory(String nameFormat) {
    // Daemon threads, so a pool nobody shuts down does not keep the JVM from exiting.
    ThreadFactoryBuilder builder = new ThreadFactoryBuilder().setDaemon(true);
    // Without a format, the threads keep the thread factory's default names.
    if (nameFormat != null) {
      builder.setNameFormat(nameFormat);
    }
    return builder.build();
  }

  /**
   * A ThreadPoolExecutor; by default one thread and an unbounded queue. A pool given a name is
   * instrumented in the metric registry under that name.
   */
  public class Builder {
    private int corePoolSize = 1;
    private int maximumPoolSize = 1;
    private long keepAliveTime = 60;
    private TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private BlockingQueue<Runnable> workQueue;
    private String threadNameFormat;
    private String threadPoolName;

    public Builder setCorePoolSize(int corePoolSize) {
      this.corePoolSize = corePoolSize;
      return this;
    }

    /**
     * Threads beyond the core size are only started when the work queue is full.
     */
    public Builder setMaximumPoolSize(int maximumPoolSize) {
      this.maximumPoolSize = maximumPoolSize;
      return this;
    }

    public Builder setKeepAliveTime(long keepAliveTime, TimeUnit unit) {
      this.keepAliveTime = keepAliveTime;
      this.keepAliveUnit = unit;
      return this;
    }

    public Builder setWorkQueue(BlockingQueue<Runnable> workQueue) {
      this.workQueue = workQueue;
      return this;
    }

    /**
     * A String.format pattern taking the thread number, e.g. "jobs-%d".
     */
    public Builder setThreadNameFormat(String threadNameFormat) {
      this.threadNameFormat = threadNameFormat;
      return this;
    }

    public Builder setThreadPoolName(String threadPoolName) {
      this.threadPoolName = threadPoolName;
      return this;
    }

    public ListeningExecutorService build() {
      // The maximum is raised to at least the core size, because ThreadPoolExecutor rejects a
      // maximum below the core with IllegalArgumentException. Setting only a core size of 4
      // therefore gives a maximum of 4, not 1. With the default unbounded queue the queue never
      // fills, so no thread beyond the core size is ever started.
      ExecutorService executor = new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maximumPoolSize),
          keepAliveTime, keepAliveUnit,
          workQueue != null ? workQueue : new LinkedBlockingQueue<Runnable>(),
          threadFactory(threadNameFormat));
      // Unnamed pools are not registered in the metric registry.
      if (threadPoolName != null) {
        executor = new InstrumentedExecutorService(executor, metricRegistry, threadPoolName);
      }
      return MoreExecutors.listeningDecorator(executor);
    }
  }
}
