/*
 * Turns the connectors service's usage counts into gauges, one per map entry, keyed by the map's
 * own keys. If the service client is missing, unreachable or answers with a RESTError, a warning
 * is logged and an empty list is returned. The list is never partial, since the whole map is
 * fetched before any gauge is built.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.client.resources.ConnectorsClientResource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class ConnectorsMetricsSource implements ClusterMetricsSource {

    private static Logger LOG = LoggerFactory.getLogger(ConnectorsMetricsSource.class);
    private final ClientComponent clientComponent;

    @Inject
    public ConnectorsMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> res = new ArrayList<>();

        Optional<ConnectorsClientResource> maybeResource = clientComponent.getResourceClient(ConnectorsClientResource.class);
        if (!maybeResource.isPresent()) {
            LOG.warn("Connectors service is not available, unable to retrieve connectors usage metrics");
        } else {
            try {
                ConnectorsClientResource resource = maybeResource.get();
                Map<String, Long> usageNumbers = resource.getUsageNumbers();
                for (Map.Entry<String, Long> entry : usageNumbers.entrySet()) {
                    // Map order decides list order; a null count would become a gauge holding
                    // null.
                    res.add(MetricValue.gauge(entry.getKey(), entry.getValue()));
                }
            } catch (ClientResourceFactory.ServiceNotAvailableException e) {
                LOG.warn("Connectors service is not available, unable to retrieve connectors usage metrics", e);
            } catch (RESTError e) {
                LOG.warn("Unable to retrieve connectors usage metrics", e);
            }
        }
        return res;
    }
}
