/*
 * Reports the counters of the shared usage registry as a list of metric values on each call.
 * Counters whose name ends in the rate suffix become rate values and all other counters become
 * gauges, while every non-counter metric is skipped.
 */
package com.ixsadex.apollo.usage.source.codahale;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Local metrics source for the usage {@link com.codahale.metrics.MetricRegistry}.
 *
 */
@Singleton
@AutoBindSingleton(baseClass = LocalMetricsSource.class, multiple = true)
public class CodahaleMetricsRegistrySource implements LocalMetricsSource {
    private final MetricRegistry metricRegistry;

    @Inject
    public CodahaleMetricsRegistrySource(
            UsageMetricRegistry usageMetricRegistry) {
        // The registry is read once here, so counters later registered on the same bean still show
        // up in every call.
        this.metricRegistry = usageMetricRegistry.getMetricRegistry();
    }

    @Override
    public List<MetricValue> getMetrics() {
        final List<MetricValue> res = new ArrayList<>();
        final Map<String, Metric> metrics = metricRegistry.getMetrics();
        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            final String name = entry.getKey();
            final Metric metric = entry.getValue();

            // Meters and histograms also implement Counting but are not Counter, so they are left
            // out.
            if (metric instanceof Counter) {
                final long count = ((Counting) metric).getCount();
                final MetricValue metricValue;
                // The suffix has no separator, so "login.rate" and also "generate" are both
                // reported as rates, while "login.count" becomes a gauge.
                if (name.endsWith(UsageMetricRegistry.METRIC_RATE_SUFFIX)) {
                    metricValue = MetricValue.rate(name, count);
                }
                else {
                    metricValue = MetricValue.gauge(name, count);
                }
                res.add(metricValue);
            }
        }
        // An empty registry yields an empty list.
        return res;
    }
}
