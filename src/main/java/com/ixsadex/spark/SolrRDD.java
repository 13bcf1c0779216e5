/*
 * Turns a SolrCloud query into a Spark RDD of documents, either with one partition per active
 * shard or with one partition for the whole collection. For shards, the driver looks up each shard
 * leader's core URL through ZooKeeper, and Read, run on the executors, queries each core with
 * distrib=false. Read is an inner class, so the enclosing object travels with it, which is why it
 * is Serializable; each call opens its own client and collects every page into a list in memory
 * before returning it.
 */
package com.ixsadex.spark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.cloud.DocCollection;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkCoreNodeProps;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FlatMapFunction;

/**
 * The documents of a SolrCloud collection matching a query, as an RDD read by the executors. The
 * query's rows are the page size.
 */
public class SolrRDD implements Serializable {

  private static final int DEFAULT_PAGE_SIZE = 1000;

  private final String zkHost;
  private final String collection;

  /**
   * @param zkHost Solr's ZooKeeper connect string (the search cluster's connect string)
   */
  public SolrRDD(String zkHost, String collection) {
    this.zkHost = zkHost;
    this.collection = collection;
  }

  /**
   * One partition per shard, each read from the shard leader's core (distrib=false) page by page.
   */
  public JavaRDD<SolrDocument> queryShards(JavaSparkContext sc, SolrQuery query) throws SolrServerException {
    List<String> coreUrls = new ArrayList<>();
    // This client only reads the cluster state and is shut down in the finally block, also when
    // the collection is missing.
    CloudSolrClient client = new CloudSolrClient(zkHost);
    try {
      client.connect();
      DocCollection docCollection = client.getZkStateReader().getClusterState().getCollectionOrNull(collection);
      if (docCollection == null) {
        throw new SolrServerException("No collection " + collection + " in the SolrCloud cluster at " + zkHost);
      }
      for (Slice slice : docCollection.getActiveSlices()) {
        coreUrls.add(ZkCoreNodeProps.getCoreUrl(slice.getLeader()));
      }
    } finally {
      client.shutdown();
    }
    // The copy leaves the caller's query unchanged; distrib=false makes each core answer for its
    // own documents only, so the partitions do not each return the whole collection.
    SolrQuery shardQuery = query.getCopy();
    shardQuery.set(CommonParams.DISTRIB, false);
    // The partition count equals the number of core URLs, so each core is read by its own task,
    // paged by start.
    return sc.parallelize(coreUrls, coreUrls.size()).flatMap(new Read(shardQuery, false));
  }

  /**
   * One partition, read through the collection (a distributed query), paged by cursorMark or by
   * start.
   */
  public JavaRDD<SolrDocument> query(JavaSparkContext sc, SolrQuery query, boolean useCursorMark) throws SolrServerException {
    // The single element is the ZooKeeper connect string; it does not start with "http", so Read
    // queries the collection through a CloudSolrClient.
    return sc.parallelize(Collections.singletonList(zkHost), 1).flatMap(new Read(query.getCopy(), useCursorMark));
  }

  /**
   * Reads all pages of the query from a core URL (http...) or from the collection through the
   * ZooKeeper connect string.
   */
  private class Read implements FlatMapFunction<String, SolrDocument> {
    private final SolrQuery query;
    private final boolean useCursorMark;

    Read(SolrQuery query, boolean useCursorMark) {
      this.query = query;
      this.useCursorMark = useCursorMark;
    }

    @Override
    public Iterable<SolrDocument> call(String location) throws Exception {
      // Each call pages on its own copy, so setting start or the cursor mark never changes the
      // query the function holds; without rows, pages hold 1000.
      SolrQuery page = query.getCopy();
      int rows = page.getRows() != null ? page.getRows() : DEFAULT_PAGE_SIZE;
      page.setRows(rows);
      List<SolrDocument> docs = new ArrayList<>();
      SolrClient client = client(location);
      try {
        if (useCursorMark) {
          // Solr takes a cursor mark only with start 0, and the query must sort on the unique key.
          page.setStart(0);
          String cursorMark = CursorMarkParams.CURSOR_MARK_START;
          while (true) {
            page.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
            QueryResponse response = client.query(page);
            docs.addAll(response.getResults());
            // Solr answers the same cursor mark once nothing is left, so the loop ends after that
            // last, usually empty, page has been added.
            if (cursorMark.equals(response.getNextCursorMark())) {
              break;
            }
            cursorMark = response.getNextCursorMark();
          }
        } else {
          // Paging begins at the query's own start. For example, with rows 1000 and 2500 matches,
          // pages start at 0, 1000 and 2000; the third returns 500 documents, fewer than rows,
          // which ends the loop.
          int start = page.getStart() != null ? page.getStart() : 0;
          while (true) {
            page.setStart(start);
            QueryResponse response = client.query(page);
            docs.addAll(response.getResults());
            start += rows;
            if (response.getResults().size() < rows || start >= response.getResults().getNumFound()) {
              break;
            }
          }
        }
      } finally {
        // The finally block shuts the client down even when a query fails.
        client.shutdown();
      }
      return docs;
    }

    /**
     * A location starting with "http" is a core URL; anything else is a ZooKeeper connect string,
     * queried with the outer collection as default.
     */
    private SolrClient client(String location) {
      if (location.startsWith("http")) {
        return new HttpSolrClient(location);
      }
      CloudSolrClient client = new CloudSolrClient(location);
      client.setDefaultCollection(collection);
      return client;
    }
  }
}
