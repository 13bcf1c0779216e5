/*
 * Keeps Schedule records under the "/schedules" path through the shared ItemStore base, which
 * handles storage and metrics.
 */
package com.ixsadex.apollo.service.scheduler;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
@Singleton
public class SchedulerStore extends ItemStore<Schedule>{
    
    @Inject
    public SchedulerStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        // Reader and writer share one ObjectMapper and the Schedule type, so stored JSON reads
        // back into the same model it was written from.
        super(curator, metricRegistry, "/schedules", ItemReaders.newJacksonReader(mapper, Schedule.class), ItemWriters.newJacksonWriter(mapper, Schedule.class));
    }
}
