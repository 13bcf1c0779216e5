/*
 * Persists DataSource objects as items under the "/connectors/datasources" path of the
 * Curator-backed ItemStore, with Jackson readers and writers built from the injected ObjectMapper
 * converting them to and from stored data; the metric registry goes to the base store.
 */
package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.common.models.DataSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
@AutoBindSingleton
public class DataSourceStore extends ItemStore<DataSource> {

  @Inject
  public DataSourceStore(final CuratorComponent curator, MetricRegistry metrics, final ObjectMapper mapper) {
    super(curator,
          metrics,
          "/connectors/datasources",
          ItemReaders.newJacksonReader(mapper, DataSource.class),
          ItemWriters.newJacksonWriter(mapper, DataSource.class));
  }

}
