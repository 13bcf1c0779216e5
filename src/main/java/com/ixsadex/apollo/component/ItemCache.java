/*
 * Keeps an in-memory map of converted items that mirrors the child nodes under one ZooKeeper store
 * path, using a Curator PathChildrenCache that also caches node bytes. Nothing works until the
 * @WhenReady method curatorAvailable has built and started the path cache. After that, a listener
 * keeps the items map in step with child adds, updates and removals, and an explicit copy after
 * start fills in the children loaded at startup. hasItem and getItemBytes answer from the path
 * cache, getItem answers only from the items map, and getItems lists paths from the path cache and
 * fills in missing map entries on demand.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item cache that uses the Curator PathChildrenCache to maintain a reference to a local set
 * of all items.
 */
public abstract class ItemCache<T> extends AbstractItemReadStore<T> implements ItemReadStore<T> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private PathChildrenCache pathCache;
  private final String storePath;

  /**
   * Keyed by the full child node path as the path cache reports it, so getPath must produce the
   * same form for getItem lookups to match; concurrent because the listener writes it on Curator's
   * thread while callers read.
   */
  final Map<String, CachedEntity<T>> items = new ConcurrentHashMap<>();

  protected final Meter cacheHit;
  protected final Meter cacheMiss;
  protected final Meter cachePut;
  protected final Meter notFound;

  protected final Timer getItemTimer;
  protected final Timer listItemsTimer;

  public ItemCache(CuratorComponent curator, MetricRegistry metricRegistry, String storePath, ItemReader<T> itemReader) {
    super(metricRegistry, storePath, itemReader);
    this.storePath = storePath;

    // getClass() is the concrete subclass at runtime, so each subclass registers its own meters,
    // e.g. class p.Foo gets p.Foo.cacheHit.
    cacheHit = metricRegistry.meter(MetricRegistry.name(getClass(), "cacheHit"));
    cacheMiss = metricRegistry.meter(MetricRegistry.name(getClass(), "cacheMiss"));
    cachePut = metricRegistry.meter(MetricRegistry.name(getClass(), "cachePut"));

    getItemTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "getItem"));
    notFound = metricRegistry.meter(MetricRegistry.name(getClass(), "notFound"));
    listItemsTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "listItems"));
  }

  @WhenReady
  public void curatorAvailable(CuratorComponent curator) throws Exception {

    // The third argument makes the cache hold each child's data bytes, which the listener,
    // buildItemCache and getItemBytes read.
    pathCache = new PathChildrenCache(curator.get(), storePath, true);
    pathCache.getListenable().addListener(new PathChildrenCacheListener() {
      @Override
      public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
        // Only child add, update and remove events change the map; connection and initialization
        // events match neither branch and are ignored.
        if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
          items.remove(event.getData().getPath());
        } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)
                || event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
          // An add or update replaces the whole entry; hasChildren is true when the stat reports
          // at least one child, and the version is the node's data version.
          byte[] byteVersion = event.getData().getData();
          items.put(event.getData().getPath(),
                  new CachedEntity<T>(ItemReadStore.ItemAndVersion.of(convert(byteVersion),
                          event.getData().getStat().getNumChildren() > 0,
                          event.getData().getStat().getVersion()), byteVersion));
        }
      }
    });
    // In this mode start blocks until the initial children are loaded and posts no add events for
    // them, so buildItemCache below is what puts those children into the map.
    pathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);

    buildItemCache();
  }

  protected T convert(byte[] jsonBytes) {
    return super.convert(jsonBytes);
  }

  protected String getPath(String id, Map<String, Object> uriParams) {
    return super.getPath(id, uriParams);
  }

  protected String getPath(String id) {
    return super.getPath(id);
  }

  /**
   * Converts every child now in the path cache and puts it into items, overwriting any entry the
   * listener already added for the same path.
   */
  private void buildItemCache() {
    for (ChildData childData : pathCache.getCurrentData()) {
      final byte[] byteVersion = childData.getData();
      items.put(childData.getPath(), new CachedEntity<T>(ItemReadStore.ItemAndVersion.of(convert(
          byteVersion), childData.getStat().getNumChildren() > 0, childData.getStat().getVersion()), byteVersion));
    }
  }

  @PreDestroy
  public void shutdown() throws IOException {
    // pathCache is still null if curatorAvailable never ran, so shutdown also works before startup
    // has completed.
    if (pathCache != null) {
      pathCache.close();
    }

    items.clear();
  }

  /**
   * Clears the map, has Curator reload all children synchronously (rebuild sends no events), then
   * refills the map; until buildItemCache finishes, getItem reports items as absent.
   */
  public void refresh() throws Exception {
    items.clear();
    if (pathCache != null) {
      pathCache.rebuild();
    }

    buildItemCache();
  }

  @Override
  public boolean hasItem(final String id) {
    final String path = getPath(id);
    // Answers from the path cache, not the items map, so curatorAvailable must have run first; a
    // null ChildData means the path is not cached.
    final ChildData child = pathCache.getCurrentData(path);
    return child != null;
  }

  @Override
  public boolean hasItem(final String id, final Map<String, Object> uriParams) throws ItemStoreException {
    final String path = getPath(id, uriParams);
    try {
      final ChildData child = pathCache.getCurrentData(path);
      return child != null;
    } catch (Exception e) {
      throw new ItemStoreException.ItemStorageException("Could not check path '" + path + "' in ZooKeeper", e);
    }
  }


  public ItemReadStore.ItemAndVersion<T> getItem(String id) throws ItemStoreException {
    return getItem(id, emptyParams());
  }

  /**
   * Reads only the items map: a present entry counts as a cache hit, and anything else marks
   * notFound and returns absent, with no fallback to the path cache.
   */
  public ItemReadStore.ItemAndVersion<T> getItem(String id, Map<String, Object> uriParams) throws ItemStoreException {
    final CachedEntity<T> item = items.get(getPath(id, uriParams));
    if (item != null && item.item != null) {
      cacheHit.mark();
      return item.item;
    } else {
      notFound.mark();
      return ItemReadStore.ItemAndVersion.absent();
    }
  }

  public ItemReadStore.ItemAndVersion<byte[]> getItemBytes(final String id, final Map<String, Object> uriParams)
      throws ItemStoreException.ItemStorageException {
    final Timer.Context timerContext = getItemTimer.time();
    try {
      // The listener can change the cache between this check and the read below, so a null child
      // is still treated as not found.
      if (!hasItem(id, uriParams)) {
        notFound.mark();
        return ItemReadStore.ItemAndVersion.absent();
      } else {
        final String path = getPath(id, uriParams);
        final ChildData child;
        try {
          child = pathCache.getCurrentData(path);
        } catch (Exception e) {
          throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
        }
        if (child == null) {
          notFound.mark();
          return ItemReadStore.ItemAndVersion.absent();
        } else {
          cacheHit.mark();
          return ItemReadStore.ItemAndVersion.of(child.getData(), child.getStat().getNumChildren() > 0,
               child.getStat().getVersion());
        }
      }
    } finally {
      timerContext.stop();
    }
  }

  public List<T> getItems() throws ItemStoreException {
    return getItems(emptyParams());
  }

  /**
   * Builds a fresh entry from the cached bytes and stat; returns null when the path has left the
   * path cache.
   */
  private CachedEntity<T> getItemFromPathCache(String path) {
    final ChildData child = pathCache.getCurrentData(path);
    if (child != null) {
      return new CachedEntity<>(
          ItemReadStore.ItemAndVersion.of(convert(child.getData()), child.getStat().getNumChildren() > 0,
              child.getStat().getVersion()), child.getData());
    } else {
      return null;
    }
  }

  private Set<String> listPathsFromPathCache() {
    final Set<String> found = new HashSet<>();
    for (ChildData child : pathCache.getCurrentData()) {
      found.add(child.getPath());
    }
    return found;
  }

  /**
   * Each path from the path cache is served from the items map if present (cacheHit), or else
   * converted and stored (cacheMiss); a path dropped from the path cache in between is left out.
   * The order follows the HashSet.
   */
  public List<T> getItems(Map<String, Object> uriParams) throws ItemStoreException {

    final Set<String> paths = listPathsFromPathCache();
    final List<T> list = new ArrayList<>(paths.size());
    for (final String path : paths) {
      final CachedEntity<T> entity = items.get(path);
      if (entity != null) {
        cacheHit.mark();
        list.add(entity.item.get());
      } else {
        CachedEntity<T> t = getItemFromPathCache(path);
        if (t != null) {
          cacheMiss.mark();
          items.put(path, t);
          list.add(t.item.get());
        }
      }
    }

    return list;
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    return listItems(emptyParams());
  }

  @Override
  public List<String> listItems(final Map<String, Object> uriParams) throws ItemStoreException {
    final Timer.Context timerContext = listItemsTimer.time();
    final List<String> ids;
    try {
      final Set<String> paths = listPathsFromPathCache();
      ids = new ArrayList<>();
      // Skips the store path and the slash after it: with storePath "/items" the offset is 7, so
      // "/items/abc" becomes "abc".
      final int pathLength = getStorePath().length() + 1;
      for (String path : paths) {
        ids.add(path.substring(pathLength));
      }
    } catch (Exception e) {
      log.debug("Could not list items in ZooKeeper path " + getStorePath(), e);
      throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + getStorePath(), e);
    } finally {
      timerContext.close();
    }

    return ids;
  }

  private String getStorePath() {
    return storePath;
  }

  private class CachedEntity<T> {
    final ItemReadStore.ItemAndVersion<T> item;
    final byte[] asBytes;

    private CachedEntity(ItemReadStore.ItemAndVersion<T> item, byte[] asBytes) {
      this.item = item;
      this.asBytes = asBytes;
    }
  }

}
