/*
 * Registers the signals service, bound as an auto-created singleton, through AbstractService,
 * whose constructor receives the service registry, configuration, history store and instance
 * factory.
 */
package com.ixsadex.apollo.service.signal;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.SignalResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Signal service
 *
 */
@AutoBindSingleton
public class SignalService extends AbstractService {

    @Inject
    public SignalService(
            CuratorServiceRegistryComponent serviceRegistry,
            ConfigurationComponent config,
            HistoryStore historyStore,
            ServiceInstanceFactory serviceFactory
    ) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory) throws Exception {
        // Exactly one service instance is advertised, built from SignalResource, so that resource
        // is this service's only endpoint.
        return Sets.newHashSet(
                serviceFactory.create(SignalResource.class));
    }
}
