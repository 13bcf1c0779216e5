/*
 * Stores items as ZooKeeper nodes through Curator, reading and writing each node directly with no
 * local copy. The Curator client comes either from a constructor or later from the @WhenReady init
 * method, and every operation goes through getCurator, which throws IllegalStateException until
 * one of them has supplied it. Node paths are built from templates filled with uriParams, and
 * writes are conditional on the node's version. ZooKeeper errors become absent results, false or
 * an empty list when the node is missing, ItemVersionException on version or existence conflicts,
 * and ItemStorageException otherwise.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriter;
import com.ixsadex.apollo.store.ItemWriters;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.codehaus.jackson.map.ObjectMapper;

public class ItemStore<T> extends AbstractItemStore<T> {

  protected CuratorFramework curatorFramework;
  /**
   * Mode used when putItem creates nodes; it is PERSISTENT unless the third constructor passes
   * another.
   */
  protected final CreateMode createMode;

  /**
   * Leaves curatorFramework null, so init must run before any ZooKeeper call.
   */
  public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, String storePath,
                   ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(storePath, metricRegistry, itemReader, itemWriter);
    createMode = CreateMode.PERSISTENT;
  }

  public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath,
                   ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(storePath, metricRegistry, itemReader, itemWriter);
    curatorFramework = curator;
    createMode = CreateMode.PERSISTENT;
  }

  public ItemStore(CuratorFramework curator, MetricRegistry metricRegistry, String storePath,
  ItemReader<T> itemReader, ItemWriter<T> itemWriter, CreateMode createMode) {
    super(storePath, metricRegistry, itemReader, itemWriter);
    curatorFramework = curator;
    this.createMode = createMode;
  }

  /**
   * Builds a Jackson reader and writer from the mapper and class; like the first constructor, it
   * leaves the client to init.
   */
  @Deprecated
  public ItemStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper, String storePath,
                   Class<T> itemClass) {
    super(storePath, metricRegistry, ItemReaders.newJacksonReader(mapper, itemClass),
        ItemWriters.newJacksonWriter(mapper, itemClass));
    createMode = CreateMode.PERSISTENT;
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    this.curatorFramework = curator.get();
  }

  public boolean hasItem(final String id, final Map<String, Object> uriParams) throws ItemStoreException {
    final String path = getPath(id, uriParams);
    try {
      // checkExists returns a Stat when the node exists and null when it does not.
      return getCurator().checkExists().forPath(path) != null;

    } catch (Exception e) {
      throw new ItemStoreException.ItemStorageException("Could not check path '" + path + "' in ZooKeeper", e);
    }
  }

  private CuratorFramework getCurator() {
    if (curatorFramework != null) {
      return curatorFramework;
    }
    throw new IllegalStateException("Zookeeper is not yet available");
  }

  public CreateMode getCreateMode() {
    return createMode;
  }

  @Override
  public ItemAndVersion<byte[]> getItemBytes(final String id, final Map<String, Object> uriParams)
      throws ItemStoreException.ItemStorageException {
    final Timer.Context timerContext = getItemTimer.time();
    try {
      // The node can be deleted between this check and the read, which is why NoNodeException
      // below also returns absent.
      if (!hasItem(id, uriParams)) {
        return ItemAndVersion.absent();
      }

      final String path = getPath(id, uriParams);
      final Stat stat = new Stat();
      final byte[] jsonBytes;
      try {
        // storingStatIn fills stat during the same read, so the bytes, version and child count all
        // describe one node state.
        jsonBytes = getCurator().getData().storingStatIn(stat).forPath(path);
      } catch (KeeperException.NoNodeException e) {
        return ItemAndVersion.absent();
      } catch (Exception e) {
        throw new ItemStoreException.ItemStorageException("Could not read bytes from ZooKeeper for path '" + path + "'", e);
      }
      return ItemAndVersion.of(jsonBytes, stat.getNumChildren() > 0, stat.getVersion());
    } finally {
      timerContext.stop();
    }
  }

  @Override
  public int putItem(final String id, final Map<String,Object> uriParams, final T item, final int version, final boolean create)
      throws ItemStoreException {
    final Timer.Context timerContext = putItemTimer.time();
    try {
      // This changes the caller's map, which must therefore accept put; the id is added under
      // "_id" so that building itemPath from the map can substitute it.
      uriParams.put("_id", id);

      final byte[] jsonBytes;
      try {
        jsonBytes = asBytes(item);
      } catch (Exception e) {
        throw new ItemStoreException.ItemSerializationException("Could not serialize item '" + item + "' with params '" + uriParams + "'", e);
      }
      final URI uri = UriBuilder.fromPath(itemPath).buildFromMap(uriParams);
      final String path = uri.getPath();
      final int newVersion;
      // With create, version is ignored, missing parent nodes are made, and the new node's version
      // 0 is returned; an existing node raises ItemVersionException.
      if (create) {
        try {
          getCurator().create().creatingParentsIfNeeded().withMode(createMode).forPath(path, jsonBytes);
          newVersion = 0;
        } catch (KeeperException.NodeExistsException e) {
          throw new ItemStoreException.ItemVersionException("Could not create path '" + path + "', already exists");
        } catch (Exception e) {
          throw new ItemStoreException.ItemStorageException("Could not create path '" + path + "'", e);
        }
      } else {
        final Stat newStat;
        try {
          // ZooKeeper applies the write only if the node's current version equals version (-1
          // matches any) and returns the new stat, e.g. writing at version 3 returns 4. A mismatch
          // raises ItemVersionException, and a missing node falls to the general
          // ItemStorageException branch.
          newStat = getCurator().setData().withVersion(version).forPath(path, jsonBytes);
        } catch (KeeperException.BadVersionException e) {
          throw new ItemStoreException.ItemVersionException("Could not update path '" + path + "', wrong version");
        } catch (Exception e) {
          throw new ItemStoreException.ItemStorageException("Could not update path '" + path + "'", e);
        }
        newVersion = newStat.getVersion();
      }
      return newVersion;
    } finally {
      timerContext.stop();
    }
  }

  @Override
  public boolean deleteItem(String id, Map<String, Object> uriParams, int version) throws ItemStoreException {
    // A missing item returns false without a delete call, and a node removed after this check also
    // returns false through NoNodeException.
    if (!hasItem(id, uriParams)) {
      return false;
    } else {
      final String path = getPath(id, uriParams);
      try {
        // Removes the node and all its children, but only if its version matches (-1 matches any).
        getCurator().delete().deletingChildrenIfNeeded().withVersion(version).forPath(path);
        return true;
      } catch (KeeperException.NoNodeException e) {
        return false;
      } catch (KeeperException.BadVersionException e) {
        throw new ItemStoreException.ItemVersionException("Could not delete path '" + path + "', wrong version", e);
      } catch (Exception e) {
        throw new ItemStoreException.ItemStorageException("Could not delete path '" + path + "'", e);
      }
    }
  }

  @Override
  public List<String> deleteAllItems(Map<String, Object> uriParams) throws ItemStoreException {
    // Ids come from one listing and each is then deleted with the two-argument deleteItem; only
    // ids reported as deleted are returned, so ids already gone are left out.
    final List<String> ids = listItems(uriParams);
    final List<String> deleted = new ArrayList<>(ids.size());
    for (String id : ids) {
      boolean del = deleteItem(id, uriParams);
      if (del) {
        deleted.add(id);
      }
    }
    return deleted;
  }

  @Override
  public List<String> listItems(Map<String, Object> uriParams) throws ItemStoreException {
    final Timer.Context timerContext = listItemsTimer.time();
    try {
      final URI uri = UriBuilder.fromPath(storePath).buildFromMap(uriParams);
      final String path = uri.toString();
      List<String> ids;
      try {
        // getChildren returns child names relative to path, and these serve as the ids; a missing
        // store path gives an empty list rather than an error.
        ids = getCurator().getChildren().forPath(path);
      } catch (KeeperException.NoNodeException e) {
        ids = Collections.emptyList();
      } catch (Exception e) {
        LOG.debug("Could not list items in ZooKeeper path " + path, e);
        throw new ItemStoreException.ItemStorageException("Could not list items at ZooKeeper path " + path, e);
      }

      return ids;
    } finally {
      timerContext.close();
    }
  }

}
