/*
 * Stores each collection as a ZooKeeper item under PATH, with Jackson reading and writing it
 * through the injected ObjectMapper.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The collections, kept as JSON items under {@link #PATH}; read and written straight in ZooKeeper.
 */
@Singleton
public class CollectionStore extends ItemStore<Collection> {

  /**
   * CollectionComponent caches this same path, so both classes see the same items.
   */
  public static final String PATH = "/collections";

  @Inject
  public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, PATH,
        ItemReaders.newJacksonReader(mapper, Collection.class),
        ItemWriters.newJacksonWriter(mapper, Collection.class));
  }
}
