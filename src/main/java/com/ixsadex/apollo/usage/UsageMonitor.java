/*
 * Periodically gathers usage metrics and sends them to every configured reporter. start waits for
 * the usage client resource, then builds a fresh one-thread scheduler. While reporting is enabled,
 * each run sends the server-info metrics once per instance, then the current usage metrics, with
 * RATE metrics turned into deltas since the previous run. Test mode only logs, and does so every
 * minute. Otherwise metrics go to both the logging and the Lucid reporters once a week.
 * LeaderComponent calls start and shutdown, so only the elected leader reports.
 */
package com.ixsadex.apollo.usage;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.usage.reporter.LoggingMetricsReporter;
import com.ixsadex.apollo.usage.reporter.LucidMetricsReporter;
import com.ixsadex.apollo.usage.reporter.MetricsReporter;
import com.ixsadex.apollo.usage.source.MetricsSource;
import com.ixsadex.apollo.usage.source.ServerInfoMetricsSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageMonitor {
  private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);

  /**
   * Seconds from the start to the first report (default an hour).
   */
  public static final String FIRST_REPORT_DELAY_SECONDS = "com.ixsadex.apollo.usage.firstReportDelaySeconds";

  private final ClientComponent clientComponent;
  private final ConfigurationComponent config;
  /**
   * This flag is never reset, so server info goes out at most once per object, even across
   * leadership changes.
   */
  private final AtomicBoolean serverInfoReported = new AtomicBoolean(false);
  private final MetricsSource serverInfoMetricsSource;
  private final List<MetricsReporter> reporters;

  private ScheduledExecutorService scheduler;

  private RateConverter rateConverter;
  /**
   * The period is kept in minutes and converted to seconds when scheduled. For example, the weekly
   * value of 60 * 24 * 7 = 10080 minutes becomes 604800 seconds.
   */
  private final long periodInMin;


  @Inject
  public UsageMonitor(ClientComponent clientComponent, ConfigurationComponent config,
                      LoggingMetricsReporter loggingReporter, LucidMetricsReporter lucidReporter,
                      ServerInfoMetricsSource serverInfoMetricsSource) {
    this.clientComponent = clientComponent;
    this.serverInfoMetricsSource = serverInfoMetricsSource;
    this.config = config;

    if (config.usageMonitorTestMode()) {
      reporters = Collections.singletonList((MetricsReporter) loggingReporter);
      // every minute in test mode
      periodInMin = 1;
    } else {
      reporters = Arrays.asList((MetricsReporter) loggingReporter,
          lucidReporter);
      // default once a week
      periodInMin = 60 * 24 * 7;
    }
  }

  public void start() {
    clientComponent.onResourceAvailable(UsageClientResource.class, new ClientResourceFactory.ResourceAvailableCallback<UsageClientResource>() {
      @Override
      public void available(UsageClientResource resource) {
        // Disabling only changes the log message here. The job is still scheduled and checks the
        // flag again on every run.
        if (!isEnabled()) {
          LOG.info("IxsaDex Usage Monitor is disabled");
        } else {
          LOG.info("Starting IxsaDex Usage Monitor" +
              (config.usageMonitorTestMode() ? " in test mode" : ""));
        }
        // A fresh converter forgets earlier samples, so the first report after each start sends
        // raw cumulative values for RATE metrics.
        rateConverter = new RateConverter();

        // Every start builds a new scheduler and stops the earlier one.
        if (scheduler != null) {
          scheduler.shutdown();
        }
        scheduler = Executors.newScheduledThreadPool(1);
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            if (isEnabled()) {
              // Catching every Throwable keeps the schedule alive, since scheduleAtFixedRate stops
              // all later runs once a run throws.
              try {
                reportOnce();
                report();
              } catch (Throwable e) {
                LOG.warn("Could not run scheduled heartbeat job:", e);
              }
            }
          }
        };
        // first run after an hour (or the set delay), then every periodInMin minutes
        scheduler.scheduleAtFixedRate(runnable, config.getInt(FIRST_REPORT_DELAY_SECONDS, 3600),
            TimeUnit.MINUTES.toSeconds(periodInMin), TimeUnit.SECONDS);
      }
    });
  }

  private boolean isEnabled() {
    return config.usageMonitorEnabled();
  }

  public void report() {
    try {
      Optional<UsageClientResource> maybeUsageClient = clientComponent.getResourceClient(UsageClientResource.class);
      if (maybeUsageClient.isPresent()) {
        UsageClientResource usageClient = maybeUsageClient.get();
        List<MetricValue> metrics = usageClient.getUsageMetrics(false, false);
        for (MetricValue metric : metrics) {
          // Only RATE metrics are converted; all others are reported with their values as fetched.
          if (metric.getType() == MetricValue.Type.RATE) {
            try {
              // The value is replaced in place. If conversion fails, the original value stays and
              // the metric is still reported.
              metric.setValue(rateConverter.convertToRate(metric));
            } catch (Exception e) {
              LOG.warn("Could not convert " + metric + " to rate", e);
            }
          }
        }

        report(metrics);
      } else {
        LOG.warn("UsageClientResource isn't available; cannot report metrics");
      }
    } catch (Throwable e) {
      // Every failure is logged and swallowed, so a bad report never reaches the scheduler.
      LOG.warn("Could not report Usage statistics", e);
    }
  }

  private void report(List<MetricValue> metrics) {
    // Reporters run in list order, logging first, and an exception from one skips the ones after
    // it.
    for (MetricsReporter reporter : reporters) {
      reporter.report(metrics);
    }
  }

  public void reportOnce() {
    if (serverInfoReported.get()) {
      return;
    }
    // The flag is set before fetching, so a failure while gathering or sending server info is not
    // retried.
    serverInfoReported.set(true);

    List<MetricValue> metrics = serverInfoMetricsSource.getMetrics();
    report(metrics);
  }

  public void shutdown() {
    // shutdown lets a running task finish but stops any later runs. The field stays set, so a
    // later start shuts it down again and replaces it.
    if (scheduler != null) {
      scheduler.shutdown();
    }
  }

}
