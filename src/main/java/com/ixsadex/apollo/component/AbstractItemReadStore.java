package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the stores that read items kept as ZooKeeper nodes. storePath is a URI template of the
 * parent node, e.g. "/collections" or "/collections/{collection}/features"; an item lives at
 * itemPath, storePath + "/{_id}". Template variables come from the uriParams of each call.
 */
public abstract class AbstractItemReadStore<T> {

  /**
   * Named after the concrete store.
   */
  protected final Logger LOG = LoggerFactory.getLogger(getClass());

  protected final String storePath;
  protected final String itemPath;
  protected final ItemReader<T> itemReader;

  protected final Timer getItemTimer;
  protected final Timer listItemsTimer;

  protected AbstractItemReadStore(MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
    this.storePath = storePath;
    // e.g. "/collections/{collection}/features/{_id}". getPath always sets _id, so a uriParams
    // entry named _id is overwritten.
    this.itemPath = storePath + "/{_id}";
    this.itemReader = itemReader;
    // The timers are named after the concrete class, so each store reports its own times.
    getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
    listItemsTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
  }

  /**
   * A new mutable map on every call: stores may add entries to the params they are given.
   */
  protected Map<String, Object> emptyParams() {
    return new HashMap<>();
  }

  protected T convert(byte[] bytes) {
    try {
      return itemReader.read(bytes);
    } catch (IOException e) {
      // The message gives only the byte count, not the content; null bytes count as 0.
      throw new ItemStoreException.ItemDeserializationException("Could not read item from "
          + (bytes == null ? 0 : bytes.length) + " bytes", e);
    }
  }

  /**
   * The node path of the item: itemPath filled with uriParams and the id. The map is not changed.
   */
  protected String getPath(String id, Map<String, Object> uriParams) {
    // The map is copied so that adding _id leaves the caller's map unchanged.
    final Map<String, Object> params = new HashMap<>(uriParams);
    params.put("_id", id);
    // Throws IllegalArgumentException when a template variable such as {collection} has no value
    // in uriParams.
    return UriBuilder.fromPath(itemPath).buildFromMap(params).getPath();
  }

  protected String getPath(String id) {
    return getPath(id, emptyParams());
  }
}
