/*
 * Writes the whole metric list to the info log as a single line and sends it nowhere else.
 */
package com.ixsadex.apollo.usage.reporter;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LoggingMetricsReporter implements MetricsReporter {

private static final Logger LOG = LoggerFactory.getLogger(LoggingMetricsReporter.class);

@Inject
public LoggingMetricsReporter() {
}

@Override
public void report(List<MetricValue> metrics) {
    // Relies on the list's toString, so entries look as MetricValue.toString renders them.
    LOG.info("Metrics to report: " + metrics.toString());
}

}
