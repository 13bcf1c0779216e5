/*
 * Describes the running process with seven gauges: product name, version, commit, build number,
 * OS, Java runtime and CPU core count. It reads only configuration and JVM properties, makes no
 * remote call, and implements MetricsSource directly rather than a marker subtype.
 */
package com.ixsadex.apollo.usage.source;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ServerInfoMetricsSource implements MetricsSource {

    private final ConfigurationComponent config;

    @Inject
    public ServerInfoMetricsSource(ConfigurationComponent config) {
        this.config = config;
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> res = new ArrayList<>();
        res.add(MetricValue.gauge("product", "apollo"));
        res.add(MetricValue.gauge("current_product_version", config.getAppVersion()));
        res.add(MetricValue.gauge("git_sha", config.getGitCommit()));
        res.add(MetricValue.gauge("build_number", config.getBuildNumber()));
        // Name and architecture are joined, e.g. Linux and amd64 give "Linux (amd64)"; a missing
        // property prints as null.
        res.add(MetricValue.gauge("os_version", System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")"));
        res.add(MetricValue.gauge("java_version", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
        // Core count is sent as text, e.g. "8", not as a number.
        res.add(MetricValue.gauge("num_cpu_cores", Integer.toString(Runtime.getRuntime().availableProcessors())));
        return res;
    }
}
