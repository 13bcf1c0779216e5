/*
 * Common contract: each source returns its metrics as a list when asked.
 */
package com.ixsadex.apollo.usage.source;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

public interface MetricsSource {

    List<MetricValue> getMetrics();
}
