package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the read-write item stores. A subclass implements the full forms (with uriParams, version
 * and create flag); the short forms here use empty uriParams, version -1 (no version check) and,
 * where no create flag is given, create the item if it does not exist yet and update it otherwise.
 */
public abstract class AbstractItemStore<T> extends AbstractItemReadStore<T> implements ItemReadStore<T>, ItemWriteStore<T> {

  protected final ItemWriter<T> itemWriter;
  protected final Timer putItemTimer;

  protected AbstractItemStore(String storePath, MetricRegistry metricRegistry, ItemReader<T> itemReader,
                              ItemWriter<T> itemWriter) {
    super(metricRegistry, storePath, itemReader);
    this.itemWriter = itemWriter;
    putItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "putItem"));
  }

  protected byte[] asBytes(T item) throws IOException {
    return itemWriter.write(item);
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    // The short forms give no template values, so they only fit a storePath without variables such
    // as {collection}.
    return hasItem(id, emptyParams());
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> getItem(String id) throws ItemStoreException {
    return getItem(id, emptyParams());
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    // The raw bytes are read first, so an absent item never reaches the reader.
    final ItemReadStore.ItemAndVersion<byte[]> bytes = getItemBytes(id, uriParams);
    if (!bytes.isPresent()) {
      return ItemReadStore.ItemAndVersion.absent();
    }
    // Pass this version back to putItem or deleteItem to change the item only if nobody has
    // changed it since.
    return ItemReadStore.ItemAndVersion.of(convert(bytes.get()), bytes.hasChildren(), bytes.version());
  }

  @Override
  public List<T> getItems() throws ItemStoreException {
    return getItems(emptyParams());
  }

  /**
   * Items deleted between listing and reading are left out.
   */
  @Override
  public List<T> getItems(Map<String, Object> uriParams) throws ItemStoreException {
    // Listing and reading are separate calls, so the result is not one snapshot of the store.
    final List<String> ids = listItems(uriParams);
    final List<T> items = new ArrayList<>(ids.size());
    for (String id : ids) {
      ItemReadStore.ItemAndVersion<T> item = getItem(id, uriParams);
      if (item.isPresent()) {
        items.add(item.get());
      }
    }
    return items;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    return listItems(emptyParams());
  }

  @Override
  public int putItem(String id, T item) throws ItemStoreException {
    // A version of -1 overwrites whatever version is stored.
    return putItem(id, emptyParams(), item, -1);
  }

  @Override
  public int putItem(String id, T item, int version) throws ItemStoreException {
    return putItem(id, emptyParams(), item, version);
  }

  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item) throws ItemStoreException {
    return putItem(id, uriParams, item, -1);
  }

  /**
   * Creates the item when it does not exist yet (version is then not used), otherwise updates it if
   * its version matches (-1 matches any).
   */
  @Override
  public int putItem(String id, Map<String, Object> uriParams, T item, int version) throws ItemStoreException {
    // A separate hasItem call, made just before the write, decides between create and update.
    return putItem(id, uriParams, item, version, !hasItem(id, uriParams));
  }

  @Override
  public int putItem(String id, T item, int version, boolean create) throws ItemStoreException {
    return putItem(id, emptyParams(), item, version, create);
  }

  @Override
  public boolean deleteItem(String id) throws ItemStoreException {
    // A version of -1 deletes whatever version is stored.
    return deleteItem(id, emptyParams(), -1);
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    return deleteItem(id, emptyParams(), version);
  }

  @Override
  public boolean deleteItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    return deleteItem(id, uriParams, -1);
  }

  @Override
  public void deleteAllItems() throws ItemStoreException {
    deleteAllItems(emptyParams());
  }
}
