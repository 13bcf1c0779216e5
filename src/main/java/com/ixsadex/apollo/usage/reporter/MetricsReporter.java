/*
 * Sink for a batch of metrics, passed as one list per call.
 */
package com.ixsadex.apollo.usage.reporter;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

public interface MetricsReporter {
    void report(List<MetricValue> metrics);
}
