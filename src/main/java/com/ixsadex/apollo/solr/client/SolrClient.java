package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.sun.jersey.api.client.Client;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's client of one search cluster: a SolrCloud cluster (SolrCloudClient) or a single
 * Solr node (StandaloneSolrClient). The admin APIs go through a Jersey 1 client, the search API
 * through a JAX-RS 2 client; both are made here and closed by close().
 */
public abstract class SolrClient implements Closeable {
  /**
   * There is one registry per client, so all APIs made from this client add to the same timers.
   */
  protected final MetricRegistry metrics = new MetricRegistry();
  protected final Client adminClient;
  protected final javax.ws.rs.client.Client searchClient;

  protected SolrClient() {
    adminClient = Client.create();
    adminClient.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(60));
    // The 5-minute (300000 ms) read timeout covers every admin call, including collection create
    // and reload, which wait for Solr's answer.
    adminClient.setReadTimeout((int) TimeUnit.MINUTES.toMillis(5));
    searchClient = JerseyClientFactory.create(metrics, ObjectMapperFactory.create(), null);
  }

  public abstract boolean isCloud();

  /**
   * The base URL of a Solr node to send requests to, e.g. "http://127.0.0.1:8983/solr".
   */
  public abstract String getBaseUri();

  public abstract void reloadCollection(String collection) throws SolrAPIException, IOException;

  public abstract boolean collectionExists(String collection) throws SolrAPIException, IOException;

  public abstract List<String> listCollections() throws SolrAPIException, IOException;

  /**
   * Each call makes a new API object bound to getBaseUri() at that moment. In SolrCloud, a kept
   * object stays on one node.
   */
  public SearchAPI getSearchAPI() {
    return new SearchAPI(searchClient, metrics, getBaseUri());
  }

  public SchemaAPI getSchemaAPI() {
    return new SchemaAPI(adminClient, metrics, getBaseUri());
  }

  public InfoAPI getInfoAPI() {
    return new InfoAPI(adminClient, metrics, getBaseUri());
  }

  @Override
  public void close() throws IOException {
    // Both HTTP clients are released; APIs obtained earlier share them.
    adminClient.destroy();
    searchClient.close();
  }
}
