package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search clusters, kept under "/search-clusters". At start the cluster {@link #DEFAULT} is
 * created if missing: a SolrCloud cluster whose ZooKeeper connect string is the setting
 * {@link #SOLR_ZK_CONNECT}, by default the program's own ZooKeeper connect string.
 */
@Singleton
public class SearchClusterStore extends ItemStore<SearchCluster> {
  /**
   * The program's ZooKeeper connect string is the fallback when SOLR_ZK_CONNECT is not set, so by
   * default Solr shares the program's ensemble.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SearchClusterStore.class);

  public static final String DEFAULT = "default";
  public static final String SOLR_ZK_CONNECT = "com.ixsadex.apollo.solr.zk.connect";

  private final ConfigurationComponent config;

  @Inject
  public SearchClusterStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper,
                            ConfigurationComponent config) {
    super(curator, metricRegistry, "/search-clusters",
        ItemReaders.newJacksonReader(mapper, SearchCluster.class),
        ItemWriters.newJacksonWriter(mapper, SearchCluster.class));
    this.config = config;
  }

  @Override
  @WhenReady
  public void init(CuratorComponent curator) {
    // This override sets the framework itself and does not call the base init, so it must come
    // before hasItem and putItem below.
    this.curatorFramework = curator.get();
    if (!hasItem(DEFAULT)) {
      SearchCluster cluster = new SearchCluster(DEFAULT, DEFAULT,
          config.getString(SOLR_ZK_CONNECT, curator.getZkConnect()), true);
      try {
        // Two nodes can both pass the hasItem check; the later putItem fails with
        // ItemVersionException, which is caught below, so one stored cluster remains.
        putItem(DEFAULT, emptyParams(), cluster, -1, true);
        LOG.info("Created search cluster {}", cluster);
      } catch (ItemStoreException.ItemVersionException e) {
        // created meanwhile by another node
      }
    }
  }
}
