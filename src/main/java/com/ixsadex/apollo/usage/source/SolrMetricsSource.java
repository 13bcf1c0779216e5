/*
 * Collects Solr usage figures across all stored search clusters: counts of clusters, nodes,
 * collections and documents, plus request and time rates for searches, in total and split by
 * collection type. Each figure except the node count is fetched inside its own try, so one failing
 * cluster or collection drops only that figure or pair and the rest are still returned. Totals
 * walk every Solr collection each cluster lists. Per-type figures walk the collections known to
 * the collection component and skip those missing in Solr, so the per-type numbers need not add up
 * to the totals.
 */
package com.ixsadex.apollo.usage.source;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionMetricHelper;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = ClusterMetricsSource.class, multiple = true)
public class SolrMetricsSource implements ClusterMetricsSource {

    private static final Logger LOG = LoggerFactory.getLogger(SolrMetricsSource.class);

    public static final String NUM_CLUSTERS = "solr.clusters";
    public static final String NUM_NODES = "solr.nodes";
    public static final String NUM_COLLECTIONS = "solr.collections";
    public static final String NUM_DOCS = "solr.docs";

    public static final String NUM_SEARCH_REQUESTS_PREFIX = "solr.search";
    public static final String NUM_SEARCH_REQUESTS_SUFFIX = "requests.rate";
    /**
     * The composed key is solr.search.requests.rate; per-type keys insert the type between prefix
     * and suffix.
     */
    public static final String NUM_SEARCH_REQUESTS = NUM_SEARCH_REQUESTS_PREFIX + "." + NUM_SEARCH_REQUESTS_SUFFIX;

    public static final String SEARCH_TIME_PREFIX = "solr.search";
    public static final String SEARCH_TIME_SUFFIX = "totalTime.rate";
    public static final String SEARCH_TIME = SEARCH_TIME_PREFIX + "." + SEARCH_TIME_SUFFIX;

    private final CollectionComponent collectionComponent;
    private final CollectionMetricHelper collectionMetrics;
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public SolrMetricsSource(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, CollectionMetricHelper collectionMetrics) {
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.collectionMetrics = collectionMetrics;
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> metrics = new ArrayList<>();

        try {
            metrics.add(MetricValue.gauge(NUM_CLUSTERS, getNumberOfClusters()));
        } catch (IOException e) {
            LOG.warn("Could not poll Solr metric " + NUM_CLUSTERS + ", skipping", e);
        }

        // Not wrapped in a try: getNumberOfNodes declares no checked exception, and anything it
        // throws leaves getMetrics.
        metrics.add(MetricValue.gauge(NUM_NODES, getNumberOfNodes()));

        try {
            metrics.add(MetricValue.gauge(NUM_COLLECTIONS, getNumberOfCollections()));
        } catch (Exception e) {
            LOG.warn("Could not poll Solr metric " + NUM_COLLECTIONS + ", skipping", e);
        }

        try {
            metrics.add(MetricValue.gauge(NUM_DOCS, getNumberOfDocuments()));
        } catch (Exception e) {
            LOG.warn("Could not poll Solr metric " + NUM_DOCS + ", skipping", e);
        }

        // Iterates every enum constant, so a type with no collections still yields a 0 gauge
        // unless a lookup fails.
        for (Collection.CollectionType collectionType : Collection.CollectionType.values()) {
            // The key is solr.docs plus the lower-cased type name, e.g. a type printing as ABC
            // gives solr.docs.abc.
            String key = NUM_DOCS + "." + collectionType.toString().toLowerCase();
            try {
                metrics.add(MetricValue.gauge(key, getNumberOfDocuments(collectionType)));
            } catch (Exception e) {
                LOG.warn("Could not poll Solr metric " + key + ", skipping", e);
            }
        }

        try {
            // Requests and time come from one walk, so a failure drops both rates, though the
            // warning names only the request metric.
            MBeanAggregateStats stats = getTotalSearchStats();
            metrics.add(MetricValue.rate(NUM_SEARCH_REQUESTS, stats.requests));
            // The float total is truncated to long, so 12.9 becomes 12.
            metrics.add(MetricValue.rate(SEARCH_TIME, (long)stats.totalTime));
        } catch (Exception e) {
            LOG.warn("Could not poll Solr metric " + NUM_SEARCH_REQUESTS + ", skipping", e);
        }

        for (Collection.CollectionType collectionType : Collection.CollectionType.values()) {
            // For a type printing as ABC these are solr.search.abc.requests.rate and
            // solr.search.abc.totalTime.rate.
            String numSearchRequests = NUM_SEARCH_REQUESTS_PREFIX + "." + collectionType.toString().toLowerCase() + "." + NUM_SEARCH_REQUESTS_SUFFIX;
            String searchTime = SEARCH_TIME_PREFIX + "." + collectionType.toString().toLowerCase() + "." + SEARCH_TIME_SUFFIX;
            try {
                MBeanAggregateStats stats = getSearchStats(collectionType);
                metrics.add(MetricValue.rate(numSearchRequests, stats.requests));
                metrics.add(MetricValue.rate(searchTime, (long)stats.totalTime));
            } catch (Exception e) {
                LOG.warn("Could not poll Solr metric " + numSearchRequests + ", skipping", e);
            }
        }

        return metrics;
    }

    /**
     * Counts entries in the search cluster store, whether cloud or standalone.
     */
    private int getNumberOfClusters() throws IOException {
        return searchClusterComponent.getSearchClusterStore().getItems().size();
    }

    private long getNumberOfNodes() {
        // Live nodes of each cloud cluster, plus one node per standalone cluster
        long res = 0;
        List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
        for (SearchCluster sc : clusters) {
            if (sc.isCloud()) {
                // The cast holds only for cloud clusters, and live nodes are read from the
                // client's live-nodes cache. Example: one cloud cluster with 3 live nodes plus two
                // standalone clusters gives 5.
                SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClient(sc);
                res += solrClient.getSolrLiveNodesCache().getLiveNodes().size();
            } else {
                res += 1;
            }
        }
        return res;
    }

    /**
     * Sums the collection lists of every cluster; a name present on two clusters is counted once
     * per cluster.
     */
    private long getNumberOfCollections() throws Exception {
        long res = 0;
        List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
        for (SearchCluster sc : clusters) {
            SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
            res += solrClient.listCollections().size();
        }
        return res;
    }

    /**
     * Visits every collection Solr lists on every cluster, whether or not the collection component
     * knows it, and asks the metric helper for each count. Any failure aborts the whole sum.
     */
    private long getNumberOfDocuments() throws Exception {
        long res = 0;
        List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
        for (SearchCluster sc : clusters) {
            SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
            for (String collection : solrClient.listCollections()) {
                res += getNumberOfDocumentsInCollection(solrClient, collection);
            }
        }
        return res;
    }

    /**
     * Only collections of the requested type count. Each is resolved to its Solr name and to the
     * client returned for its id, and those absent from Solr are skipped rather than failing.
     */
    private long getNumberOfDocuments(Collection.CollectionType collectionType) throws Exception {
        long res = 0;
        java.util.Collection<Collection> collections = collectionComponent.listCollections();
        for (Collection collection : collections) {
            if (collectionType != collection.type) {
                continue;
            }
            String solrCollectionName = collection.solrParams.name;
            SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
            if (solrClient.collectionExists(solrCollectionName)) {
                res = res + getNumberOfDocumentsInCollection(solrClient, solrCollectionName);
            }
        }
        return res;
    }

    /**
     * The single place where both document walks reach the metric helper.
     */
    private long getNumberOfDocumentsInCollection(SolrClient solrClient, String collection) throws Exception {
        return collectionMetrics.getNumberOfDocuments(solrClient, collection);
    }

    /**
     * Starts from zero and adds each listed collection's requests and time, looked up by cluster
     * client and Solr name. No clusters gives (0, 0).
     */
    private MBeanAggregateStats getTotalSearchStats() throws Exception {
        MBeanAggregateStats res = new MBeanAggregateStats(0, 0f);
        List<SearchCluster> clusters = searchClusterComponent.getSearchClusterStore().getItems();
        for (SearchCluster sc : clusters) {
            SolrClient solrClient = searchClusterComponent.getSolrClient(sc);
            for (String collection : solrClient.listCollections()) {
                CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(solrClient, collection);
                res.requests = res.requests + item.requests;
                res.totalTime = res.totalTime + item.totalTime;
            }
        }
        return res;
    }

    private MBeanAggregateStats getSearchStats(Collection.CollectionType collectionType) throws Exception {
        MBeanAggregateStats res = new MBeanAggregateStats(0, 0f);
        java.util.Collection<Collection> collections = collectionComponent.listCollections();
        for (Collection collection : collections) {
            if (collection.type != collectionType) {
                continue;
            }
            String solrCollectionName = collection.solrParams.name;
            SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collection.id);
            if (solrClient.collectionExists(solrCollectionName)) {
                // Uses the helper overload that takes the collection model, not the client and
                // name pair used for totals.
                CollectionMetricHelper.RequestsAndTime item = collectionMetrics.getAggregatedSearchStats(collection);
                res.requests = res.requests + item.requests;
                res.totalTime = res.totalTime + item.totalTime;
            }
        }
        return res;
    }

    /**
     * Mutable accumulator that the outer class updates directly through its private fields;
     * totalTime is a float and is truncated only when reported.
     */
    private static class MBeanAggregateStats {
        private long requests;
        private float totalTime;

        MBeanAggregateStats(long requests, float totalTime) {
            this.requests = requests;
            this.totalTime = totalTime;
        }
    }
}
