/*
 * Tests ItemStore over an in-process ZooKeeper server and one Curator client shared by all tests,
 * storing items as Jackson-encoded Maps. Server and client start once before the tests and close
 * after them, and each test builds stores over its own path, so items never mix between tests.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ItemStoreTest {

  private static TestingServer zookeeper;
  private static CuratorFramework curator;

  @BeforeClass
  public static void start() throws Exception {
    zookeeper = new TestingServer();
    // RetryOneTime retries a failed operation once, after 100 ms.
    curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
    curator.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    curator.close();
    zookeeper.close();
  }

  private static ItemStore<Map> store(String path) {
    ObjectMapper mapper = new ObjectMapper();
    return new ItemStore<>(curator, new MetricRegistry(), path,
        ItemReaders.newJacksonReader(mapper, Map.class), ItemWriters.newJacksonWriter(mapper, Map.class));
  }

  @Test
  public void writesAreCheckedAgainstTheStoredVersion() throws Exception {
    ItemStore<Map> store = store("/items");
    Map<String, Object> item = Collections.<String, Object>singletonMap("a", 1);

    // A first unconditional put creates the item at version 0; a put expecting version 0 then
    // returns 1, which makes 0 stale for the next try.
    assertEquals(0, store.putItem("x", item));
    assertEquals(1, store.putItem("x", item, 0));
    try {
      store.putItem("x", item, 0);
      fail("a stale version is refused");
    } catch (ItemStoreException.ItemVersionException expected) {
    }
    try {
      // With the trailing true the put must create the item, so it fails because x already exists.
      store.putItem("x", item, -1, true);
      fail("creating an existing item is refused");
    } catch (ItemStoreException.ItemVersionException expected) {
    }
    // Version -1 without that flag writes over whatever version is stored, here taking it from 1
    // to 2.
    assertEquals(2, store.putItem("x", item, -1));
    ItemReadStore.ItemAndVersion<Map> read = store.getItem("x");
    assertEquals(2, read.version());
    assertEquals(item, read.get());

    try {
      store.deleteItem("x", 1);
      fail("a delete with a stale version is refused");
    } catch (ItemStoreException.ItemVersionException expected) {
    }
    // Deleting at the current version 2 succeeds; the second delete finds nothing and returns
    // false instead of throwing.
    assertTrue(store.deleteItem("x", 2));
    assertFalse(store.deleteItem("x"));
    assertFalse(store.getItem("x").isPresent());
  }

  @Test
  public void templatedPathsKeepItemsApart() throws Exception {
    // The {group} segment is filled from the group entry of the map passed with each call, so the
    // items of a and b live under separate parents.
    ItemStore<Map> store = store("/groups/{group}/items");
    Map<String, Object> a = new HashMap<>();
    a.put("group", "a");
    Map<String, Object> b = new HashMap<>();
    b.put("group", "b");
    store.putItem("1", a, Collections.singletonMap("v", "a1"));
    store.putItem("2", a, Collections.singletonMap("v", "a2"));
    store.putItem("1", b, Collections.singletonMap("v", "b1"));

    assertEquals(2, store.listItems(a).size());
    assertEquals("b1", store.getItem("1", b).get().get("v"));
    assertEquals(2, store.deleteAllItems(a).size());
    assertTrue(store.listItems(a).isEmpty());
    assertEquals(1, store.listItems(b).size());
  }

  @Test
  public void unreadableItemsAreADeserializationError() throws Exception {
    // Raw bytes written straight through Curator bypass the Jackson writer, so the reader fails on
    // them.
    curator.create().creatingParentsIfNeeded().forPath("/broken/x", "not json".getBytes("UTF-8"));
    try {
      store("/broken").getItem("x");
      fail();
    } catch (ItemStoreException.ItemDeserializationException expected) {
    }
  }
}
