/*
 * Reports collection and Solr node metrics through the inherited report methods, but only from the
 * process holding a Curator leader latch. init starts the latch, whose listener flips
 * reportSolrStats, and shutdown closes it. Each report call builds a fresh registry of
 * per-collection gauges fetched through the REST collection client and reports it with a server
 * type and timestamp. It then lists the search clusters, turns each node's system info into a
 * registry of gauges, and reports each registry with the node's base URL, its name and a host and
 * port parsed from that URL. Fetch failures are logged, and the affected metrics are left out of
 * that round.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

@AutoBindSingleton
@Singleton
public class SolrMetricLoggingComponent extends MetricLoggingComponent {
  /**
   * Written by the latch listener and read by whatever thread calls report, hence volatile; it
   * stays false until this process is elected.
   */
  volatile boolean reportSolrStats = false;
  /**
   * Null until init runs; shutdown checks for that.
   */
  LeaderLatch leaderLatch;

  @Inject
  public SolrMetricLoggingComponent(ConfigurationComponent configurationComponent, CollectionManager collectionManager, MetricRegistry metricRegistry,
                                    CollectionComponent collectionComponent, ClientComponent clientComponent,
                                    CuratorComponent curatorComponent, ScheduledRunnableComponent scheduler) {
    super(configurationComponent, collectionManager, metricRegistry, collectionComponent, clientComponent, curatorComponent, scheduler);
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent, CollectionClientResource collectionResource, SearchClusterComponent.DefaultSolrClient solr) {
    // The path uses the runtime class name, e.g. "/locks/SolrMetricLoggingComponent"; every
    // instance on the same path competes, and one holds leadership at a time.
    leaderLatch = new LeaderLatch(curatorComponent.get(), "/locks/" + this.getClass().getSimpleName());
    leaderLatch.addListener(new LeaderLatchListener() {
      public void isLeader() {
        reportSolrStats = true;
      }

      public void notLeader() {
        reportSolrStats = false;
      }
    });
    // A start failure is logged, not rethrown, leaving reportSolrStats false, so report returns
    // early and sends nothing.
    try {
      leaderLatch.start();
    } catch (Exception e) {
      log.error("Error while trying to elect a leader to register Solr metrics. Solr metrics may not be reported. Error was: ", e);
    }
  }

  @PreDestroy
  @Override
  public void shutdown() throws IOException {
    // Closing gives up leadership so another instance can be elected, before the parent's shutdown
    // runs.
    if (leaderLatch != null) {
      leaderLatch.close();
    }
    super.shutdown();
  }

  @Override
  public void report() {
    // Only do this if we're the lead application
    if (!reportSolrStats) {
      return;
    }

    // Get collection metrics
    MetricRegistry collectionMetrics = getCollectionMetrics();
    // One map serves every report in this call: the timestamp is set once, so all documents from a
    // round share it, while base_url_s and solr_node_name_s are overwritten for each node.
    Map<String,Object> extraProperties = new HashMap<>();
    extraProperties.put("server_type_s", "solr");
    extraProperties.put("timestamp_dt", new Date());

    MetricFilter filter = MetricFilter.ALL;
    report(collectionMetrics.getGauges(filter), collectionMetrics.getCounters(filter), collectionMetrics.getHistograms(filter),
           collectionMetrics.getMeters(filter), collectionMetrics.getTimers(filter), extraProperties);

    // Get Solr metrics
    try {
      // When the client resource is absent, only the collection metrics above are sent this round.
      Optional<SearchClusterClientResource> maybeSearchClusterClientResource = clientComponent.getResourceClient(SearchClusterClientResource.class);
      if (maybeSearchClusterClientResource.isPresent()) {
        SearchClusterClientResource searchClusterClientResource = maybeSearchClusterClientResource.get();
        Collection<SearchCluster> searchClusters = searchClusterClientResource.listSearchClusters();
        for (SearchCluster searchCluster : searchClusters) {
          // Get the system info, put it in a registry
          Map<SolrName, MetricRegistry> metrics = getSearchClusterMetrics(searchCluster, searchClusterClientResource);
          // Now report those
          for (Map.Entry<SolrName, MetricRegistry> entry : metrics.entrySet()) {
            extraProperties.put("base_url_s", entry.getKey().baseUrl);
            extraProperties.put("solr_node_name_s", entry.getKey().nodeName);
            try {
              URI uri = new URI(entry.getKey().baseUrl);
              report(uri.getHost(), uri.getPort(), entry.getValue().getGauges(filter), entry.getValue().getCounters(filter),
                     entry.getValue().getHistograms(filter), entry.getValue().getMeters(filter), entry.getValue().getTimers(filter),
                     extraProperties);
            } catch (URISyntaxException e) {
              log.warn("Could not parse URI '" + entry.getKey().baseUrl + "' into a host and port for reporting.");
              report(entry.getKey().baseUrl, 0, entry.getValue().getGauges(filter), entry.getValue().getCounters(filter),
                     entry.getValue().getHistograms(filter), entry.getValue().getMeters(filter), entry.getValue().getTimers(filter),
                     extraProperties);
            }
          }
        }
      } else {
        log.debug("SearchCluster client resource is not yet available, so we can't collect Solr metrics yet");
      }
    } catch (RESTError restError) {
      log.warn("Error getting Solr metrics. This is non-terminal, but we won't have Solr metrics available in the metrics collection: ", restError);
    }
  }

  /**
   * A new registry on every call keeps gauge names from colliding with earlier rounds; it comes
   * back empty when the client is missing or listing fails, and a collection whose fetch fails
   * simply has no gauges.
   */
  public MetricRegistry getCollectionMetrics() {
    // Collection metrics are fetched through the REST client into their own registry
    MetricRegistry collectionMetrics = new MetricRegistry();
    try {
      Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent.getResourceClient(CollectionClientResource.class);
      if (maybeCollectionClientResource.isPresent()) {
        CollectionClientResource collectionClientResource = maybeCollectionClientResource.get();
        List<com.ixsadex.apollo.common.models.Collection> collections = collectionClientResource.getCollections(AuthorizationContext.DEFAULT);
        for (com.ixsadex.apollo.common.models.Collection collection : collections) {
          registerCollectionMetrics(collectionMetrics, collection, collectionClientResource);
        }
      } else {
        log.debug("CollectionClientResource not yet available; we can't collect metrics");
      }
    } catch (RESTError restError) {
      log.error("Error while getting collection metrics: ", restError);
    }
    return collectionMetrics;
  }

  /**
   * SolrName defines no equals or hashCode, so keys compare by identity and each node in the
   * returned info gets its own entry.
   */
  private Map<SolrName, MetricRegistry> getSearchClusterMetrics(SearchCluster searchCluster, SearchClusterClientResource searchClusterClientResource) {
    Map<SolrName, MetricRegistry> returnMap = new HashMap<>();
    try {
      Map<String, InfoAPI.SystemInfo> systemInfo = searchClusterClientResource.getSystemInfo(searchCluster.getId(), null, true);
      for (Map.Entry<String, InfoAPI.SystemInfo> entry : systemInfo.entrySet()) {
        String nodeName = entry.getKey();
        // final so we can use them in an anonymous class
        final InfoAPI.SystemInfo si = entry.getValue();

        // The gauges close over si, the snapshot fetched above, so reading them returns those
        // values rather than fresh ones.
        MetricRegistry registry = new MetricRegistry();
        returnMap.put(new SolrName(si.baseUrl, nodeName), registry);

        // register all this information on {@code registry}
        registry.register(MetricRegistry.name("solr", "committedVirtualMemorySize"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.committedVirtualMemorySize;
          }
        });
        registry.register(MetricRegistry.name("solr", "freePhysicalMemorySize"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.freePhysicalMemorySize;
          }
        });
        registry.register(MetricRegistry.name("solr", "freeSwapSpaceSize"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.freeSwapSpaceSize;
          }
        });
        registry.register(MetricRegistry.name("solr", "maxFileDescriptorCount"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.maxFileDescriptorCount;
          }
        });
        registry.register(MetricRegistry.name("solr", "openFileDescriptorCount"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.openFileDescriptorCount;
          }
        });
        registry.register(MetricRegistry.name("solr", "processCpuTime"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.processCpuTime;
          }
        });
        registry.register(MetricRegistry.name("solr", "totalPhysicalMemorySize"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.totalPhysicalMemorySize;
          }
        });
        registry.register(MetricRegistry.name("solr", "totalSwapSpaceSize"), new Gauge<Long>() {
          @Override
          public Long getValue() {
            return si.hostInfo.totalSwapSpaceSize;
          }
        });
        registry.register(MetricRegistry.name("solr", "systemLoadAverage"), new Gauge<Double>() {
          @Override
          public Double getValue() {
            return si.hostInfo.systemLoadAverage;
          }
        });
        // JVM memory gauges are added only when the whole jvminfo, memoryInfo and raw chain is
        // present; otherwise the node reports host gauges only.
        if (si.jvminfo != null && si.jvminfo.memoryInfo != null && si.jvminfo.memoryInfo.raw != null) {
          registry.register(MetricRegistry.name("solr", "memory.raw.free"), new Gauge<Long>() {
            @Override
            public Long getValue() {
              return si.jvminfo.memoryInfo.raw.free;
            }
          });
          registry.register(MetricRegistry.name("solr", "memory.raw.max"), new Gauge<Long>() {
            @Override
            public Long getValue() {
              return si.jvminfo.memoryInfo.raw.max;
            }
          });
          registry.register(MetricRegistry.name("solr", "memory.raw.total"), new Gauge<Long>() {
            @Override
            public Long getValue() {
              return si.jvminfo.memoryInfo.raw.total;
            }
          });
          registry.register(MetricRegistry.name("solr", "memory.raw.used"), new Gauge<Long>() {
            @Override
            public Long getValue() {
              return si.jvminfo.memoryInfo.raw.used;
            }
          });
          registry.register(MetricRegistry.name("solr", "memory.raw.usedPct"), new Gauge<Double>() {
            @Override
            public Double getValue() {
              return si.jvminfo.memoryInfo.raw.usedPct;
            }
          });
        }

      }
    } catch (RESTError e) {
      // The failing call comes before the loop, so the map is empty and this cluster contributes
      // nothing this round.
      log.error("Error getting info for SearchCluster '" + searchCluster.getId() + "':", e);
    }
    return returnMap;
  }

  /**
   * Gauges are named "solr.<collection id>.<metric>" and read the CollectionMetrics fetched once
   * here, so a round reports that single snapshot.
   */
  private void registerCollectionMetrics(MetricRegistry registry, com.ixsadex.apollo.common.models.Collection collection, CollectionClientResource collectionClientResource) {
    try {
      final CollectionMetrics collectionMetrics = collectionClientResource.getCollectionMetrics(collection.id);
      registry.register(MetricRegistry.name("solr", collection.id, "documentCount"), new Gauge<Long>() {
        @Override
        public Long getValue() {
          return collectionMetrics.getDocumentCount();
        }
      });
      registry.register(MetricRegistry.name("solr", collection.id, "requestCount"), new Gauge<Long>() {
        @Override
        public Long getValue() {
          return collectionMetrics.getRequestCount();
        }
      });
      registry.register(MetricRegistry.name("solr", collection.id, "sizeInBytes"), new Gauge<Long>() {
        @Override
        public Long getValue() {
          return collectionMetrics.getSizeInBytes();
        }
      });
      registry.register(MetricRegistry.name("solr", collection.id, "queriesPerSecond"), new Gauge<Double>() {
        @Override
        public Double getValue() {
          return collectionMetrics.getQps();
        }
      });
    } catch (RESTError restError) {
      // Only this collection loses its gauges; the caller continues with the rest.
      log.error("Error getting collection metrics for collection '" + collection.id + "':", restError);
    }
  }


  /**
   * Pairs a node's base URL with its node name; report reads both back to fill base_url_s and
   * solr_node_name_s.
   */
  private static class SolrName {
    final String baseUrl;
    final String nodeName;

    private SolrName(String baseUrl, String nodeName) {
      this.baseUrl = baseUrl;
      this.nodeName = nodeName;
    }
  }
}
