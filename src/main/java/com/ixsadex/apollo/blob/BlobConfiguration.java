package com.ixsadex.apollo.blob;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Settings of the blob store. Blobs are documents of a Solr collection of their own
 * ({@link #COLLECTION}, default {@value #DEFAULT_COLLECTION}) in a search cluster
 * ({@link #SEARCH_CLUSTER}, default "default"); the collection is created, with the configset
 * {@link BlobStore#CONFIG_SET_RESOURCE}, on first use. {@link #maxSize} follows its setting.
 */
@Singleton
public class BlobConfiguration extends ConfigurationComponent {

  public static final String MAX_SIZE = "com.ixsadex.apollo.blob.maxSize";
  public static final String COLLECTION = "com.ixsadex.apollo.blob.collection";
  public static final String SEARCH_CLUSTER = "com.ixsadex.apollo.blob.searchCluster";
  public static final String REPLICATION_FACTOR = "com.ixsadex.apollo.blob.replicationFactor";

  /**
   * 50 * 1024 * 1024 = 52,428,800 bytes.
   */
  public static final long DEFAULT_MAX_SIZE = 50L * 1024 * 1024;
  public static final String DEFAULT_COLLECTION = "system_blobs";

  /**
   * The largest blob accepted, in bytes (default 50 MiB).
   */
  public final AtomicLong maxSize = new AtomicLong(DEFAULT_MAX_SIZE);

  @Inject
  public BlobConfiguration(ZooKeeperConfigurationComponent zkConfiguration, MetricRegistry metricRegistry) {
    super(zkConfiguration, metricRegistry);
    // Read at construction and again on every change of MAX_SIZE; readers take the AtomicLong with
    // no lock.
    maxSize.set(readMaxSize());
    setCallback(MAX_SIZE, new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        maxSize.set(readMaxSize());
      }
    });
  }

  /**
   * The Solr collection of the blobs.
   */
  public String getCollection() {
    // Read on each call, but BlobStore reads it only until it has made its client.
    return getString(COLLECTION, DEFAULT_COLLECTION);
  }

  /**
   * The search cluster holding the blob collection.
   */
  public String getSearchClusterId() {
    // Like the collection, BlobStore reads it only until its client exists.
    return getString(SEARCH_CLUSTER, SearchClusterStore.DEFAULT);
  }

  public int getReplicationFactor() {
    // BlobStore uses it only when it creates the collection.
    return getInt(REPLICATION_FACTOR, 1);
  }

  private long readMaxSize() {
    // An absent setting gives the default.
    return getConfiguration().getLong(MAX_SIZE, DEFAULT_MAX_SIZE);
  }
}
