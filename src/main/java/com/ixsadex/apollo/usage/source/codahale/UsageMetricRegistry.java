/*
 * Holds one registry for usage metrics, created in the constructor and shared through the getter.
 */
package com.ixsadex.apollo.usage.source.codahale;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Bean {@link MetricRegistry} for usage gathering.
 *
 */
@Singleton
public class UsageMetricRegistry {
    /**
     * Counter names ending in this text are reported as rates rather than gauges.
     */
    public final static String METRIC_RATE_SUFFIX = "rate";

    private final MetricRegistry metricRegistry;

    @Inject
    public UsageMetricRegistry() {
        metricRegistry = new MetricRegistry();
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }
}
