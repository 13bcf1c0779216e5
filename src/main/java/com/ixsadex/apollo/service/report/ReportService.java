/*
 * A Governator-bound singleton service that passes its registry, configuration, history store and
 * instance factory to its base class. When the base class asks for instances, it returns one
 * service instance each for the report and log-search resource classes.
 */
package com.ixsadex.apollo.service.report;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.resources.ReportResource;
import com.ixsadex.apollo.resources.SearchLogsResource;
import com.ixsadex.apollo.service.AbstractService;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;

import org.apache.curator.x.discovery.ServiceInstance;

@AutoBindSingleton
public class ReportService extends AbstractService {

    @Inject
    public ReportService(CuratorServiceRegistryComponent serviceRegistry,
                         ConfigurationComponent config,
                         HistoryStore historyStore,
                         ServiceInstanceFactory serviceFactory) throws Exception {
        super(serviceRegistry, config, historyStore, serviceFactory);
    }

    /**
     * A new set is built on each call from two separate factory calls, so it holds two entries
     * unless the factory returns equal instances.
     */
    @Override
    protected Set<ServiceInstance<ResourceDescriptor>> getServiceInstances(ServiceInstanceFactory serviceFactory)
        throws Exception {
        return Sets.newHashSet(
            serviceFactory.create(ReportResource.class),
            serviceFactory.create(SearchLogsResource.class)
        );
    }
}
