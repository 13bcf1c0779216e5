package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Cached read side of the collections of {@link CollectionStore}, kept up to date by a ZooKeeper
 * watch; usable once its @WhenReady curatorAvailable ran.
 */
@Singleton
public class CollectionComponent extends ItemCache<Collection> {

  @Inject
  public CollectionComponent(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // The cache reads the same ZooKeeper path that CollectionStore writes, with the same Jackson
    // reader, so both see the same stored items.
    super(curator, metricRegistry, CollectionStore.PATH, ItemReaders.newJacksonReader(mapper, Collection.class));
  }

  public Optional<Collection> getCollection(String id) throws IOException {
    // Rewrapped through orNull, so an id the cache does not hold comes back as absent rather than
    // failing.
    return Optional.fromNullable(getItem(id).orNull());
  }

  public boolean hasCollection(String id) {
    return hasItem(id);
  }

  public List<Collection> listCollections() {
    return getItems();
  }
}
