/*
 * Exposes every stored registration property as a gauge named after its key, with the value kept
 * as whatever Object the registration client returned. A missing client yields an empty list
 * silently; a RESTError yields an empty list with a warning.
 */
package com.ixsadex.apollo.usage.source;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.RegistrationClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class RegistrationDataMetricsSource implements ClusterMetricsSource {

    private static final Logger LOG = LoggerFactory.getLogger(RegistrationDataMetricsSource.class);

    private final ClientComponent clientComponent;

    @Inject
    public RegistrationDataMetricsSource(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    @Override
    public List<MetricValue> getMetrics() {
        Optional<RegistrationClientResource> maybeClient = clientComponent.getResourceClient(RegistrationClientResource.class);
        List<MetricValue> res = new ArrayList<>();
        // Unlike the connectors source, an absent client is not logged.
        if (maybeClient.isPresent()) {
            try {
                // The first get unwraps the Optional, and the second fetches the registration data
                // from the service. Both happen before any gauge is built, so a failure leaves res
                // empty.
                RegistrationClientResource.RegistrationData data = maybeClient.get().get();
                for (Map.Entry<String, Object> entry : data.getProperties().entrySet()) {
                    res.add(MetricValue.gauge(entry.getKey(), entry.getValue()));
                }
            } catch (RESTError e) {
                LOG.warn("Could not read registration data", e);
            }
        }
        return res;
    }
}
