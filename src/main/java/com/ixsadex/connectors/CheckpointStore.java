/*
 * Stores Checkpoint objects under the ZooKeeper path /connectors/checkpoints through the inherited
 * ItemStore operations, converting each to and from JSON with the injected Jackson ObjectMapper
 * and reporting to the given metric registry; it adds no behaviour of its own.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.common.models.Checkpoint;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class CheckpointStore extends ItemStore<Checkpoint> {

    @Inject
    public CheckpointStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/connectors/checkpoints", ItemReaders.newJacksonReader(mapper, Checkpoint.class),
                ItemWriters.newJacksonWriter(mapper, Checkpoint.class));
    }
}
