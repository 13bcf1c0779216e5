package com.ixsadex.apollo.messaging.store;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Singleton;
import com.netflix.governator.annotations.AutoBindSingleton;
import com.netflix.governator.annotations.Configuration;

/**
 * Settings of the Solr message store.
 */
@AutoBindSingleton
@Singleton
public class SolrMessageStoreConfiguration {

  /**
   * Configuration key. Its value replaces the default collection name "messages".
   */
  public static final String COLLECTION = "com.ixsadex.apollo.messaging.store.collection";

  /**
   * The collection the messages are kept in; created when the first message is kept.
   */
  @Configuration(COLLECTION)
  public Supplier<String> collectionName = Suppliers.ofInstance("messages");
}
