package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Makes the stores that map a stateful job's id to the URI of the node that holds it, under
 * "/stateful/{type}" in ZooKeeper.
 */
@Singleton
@AutoBindSingleton
public class StatefulJobStoreFactory {

  private final MetricRegistry metricRegistry;
  private final ObjectMapper mapper;
  /**
   * Null until init runs; a store created before then gets a null curator.
   */
  private CuratorFramework curator;

  @Inject
  public StatefulJobStoreFactory(MetricRegistry metricRegistry, ObjectMapper mapper) {
    this.metricRegistry = metricRegistry;
    this.mapper = mapper;
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    this.curator = curatorComponent.get();
  }

  /**
   * @param ephemeral whether the entries go away with this node's ZooKeeper session
   */
  public ItemStore<String> createJobStore(String type, boolean ephemeral) {
    // Type "crawl" maps to "/stateful/crawl". Ephemeral entries vanish when this node's session
    // ends; persistent ones stay.
    return new ItemStore<>(curator, metricRegistry, "/stateful/" + type,
        ItemReaders.newJacksonReader(mapper, String.class), ItemWriters.newJacksonWriter(mapper, String.class),
        ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT);
  }
}
