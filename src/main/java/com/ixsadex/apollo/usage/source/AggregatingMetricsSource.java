/*
 * Merges usage metrics from every usage-service instance into one cluster-wide list. A gauge
 * counts the instances found, and metrics sharing a name are summed across instances. Instances
 * that fail with a RESTError are skipped but still counted. When no client list is available the
 * result is empty, without even the node count.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class AggregatingMetricsSource implements ClusterMetricsSource {

    private static final Logger LOG = LoggerFactory.getLogger(AggregatingMetricsSource.class);

    public static final String NUM_NODES = "nodes";

    private final ClientComponent clientComponent;

    @Inject
    public AggregatingMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public List<MetricValue> getMetrics() {
        Map<String, MetricValue> aggrMap = new HashMap<>();
        Optional<List<UsageClientResource>> maybeClients = clientComponent.getAllResourceClients(UsageClientResource.class);
        if (maybeClients.isPresent()) {
            List<UsageClientResource> clients = maybeClients.get();
            LOG.debug("Found " + clients.size() + " " + UsageClientResource.class.getName() + " service instances");
            // Counts every instance found, including any whose metrics call fails below.
            aggrMap.put(NUM_NODES, MetricValue.gauge(NUM_NODES, clients.size()));
            for (UsageClientResource client : clients) {
                List<MetricValue> nodeMetrics;
                try {
                    nodeMetrics = client.getUsageMetrics(true, false);
                } catch (RESTError e) {
                    LOG.warn("Could not read metrics from usage service", e);
                    continue;
                }
                // Example: node A sends x=3 and node B sends x=4, giving x=7. The first instance's
                // MetricValue object is stored and then mutated in place, so later values are
                // added to it.
                for (MetricValue metric : nodeMetrics) {
                    MetricValue val = aggrMap.get(metric.getName());
                    if (val == null) {
                        aggrMap.put(metric.getName(), metric);
                    } else {
                        // Values are summed as long, so fractions are dropped: 2.7 then 1.2 gives
                        // 2 + 1 = 3. A value seen on only one node keeps its original type.
                        val.setValue(((Number)val.getValue()).longValue() + ((Number)metric.getValue()).longValue());
                    }
                }
            }
            // HashMap order, so the list order is not stable between calls.
            return new ArrayList<>(aggrMap.values());
        } else {
            return new ArrayList<>();
        }
    }
}
