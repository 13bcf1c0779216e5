/*
 * Checks that a data source's checkpoint and crawl database outlive the job or connection that
 * wrote them, and that the program drops them. Checkpoints are written by a ConnectorJob and read
 * each time through a fresh DataSourceHistory, as a later run would read them. The crawl database
 * is filled, closed and reopened under the crawl directory. Both are then checked against the
 * program's REST calls: the plugin state PUT for the collection clears both, and deleting the data
 * source clears its checkpoint.
 */
package com.ixsadex.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.ixsadex.Constants;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.RunningProgram;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.db.DbVisitor;
import com.ixsadex.connectors.db.impl.MapDbConnectorDb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a data source's jobs keep from one run to the next, where the running program keeps it: the
 * checkpoint in ZooKeeper (CheckpointStore, through DataSourceHistory, as ConnectorJob stores and
 * reads it) and the crawl database (MapDbConnectorDb) under apollo.connectors.data; the program's
 * reset and removal of the data source drop them.
 */
public class CrawlDbAndCheckpointsTest {

  /**
   * Every data source here writes to this collection, so the state reset addressed by it covers
   * them all.
   */
  private static final String C = "conn_state";
  private static CuratorComponent curator;

  @BeforeClass
  public static void start() throws Exception {
    RunningProgram.start();
    // the program's ZooKeeper and namespace, from its configuration
    curator = new CuratorComponent(new EventBus());
  }

  @AfterClass
  public static void stop() {
    curator.close();
  }

  /**
   * extra is spliced into properties right after collection, so it must begin with a comma or be
   * empty.
   */
  private static String dataSource(String id, String extra) {
    return "{\"id\":\"" + id + "\",\"connector\":\"lucid.logstash\",\"type\":\"logstash\",\"pipeline\":\"default\","
        + "\"properties\":{\"collection\":\"" + C + "\"" + extra + ",\"Logstash Configuration\":\"input { stdin {} }\"}}";
  }

  /** The history of another run (or another start of the program). */
  private static DataSourceHistory history() {
    // A new store and history on every call, so each read stands for a separate run.
    CheckpointStore store = new CheckpointStore(curator, new MetricRegistry(), ObjectMapperFactory.create());
    store.init(curator);
    return new DataSourceHistory(null, store);
  }

  private static void storeCheckpoint(DataSource ds) {
    ConnectorJob job = new ConnectorJob();
    job.ds = ds;
    job.history = history();
    // The job starts from offset 10 and updateCheckpoint adds file=a.log; the read-back below
    // shows the stored params hold only offset and file.
    job.setCheckpoint(new HashMap<String, Object>(ImmutableMap.of("offset", 10)));
    job.updateCheckpoint("file", "a.log", "unpaired");
    job.storeCurrentCheckpoint();
  }

  @Test
  public void aCheckpointIsReadBackByTheNextRunUntilResetOrRemoval() throws Exception {
    DataSource ds = RunningProgram.call("POST", "/connectors/datasources", dataSource("ds_checkpoint", "")).json(DataSource.class);
    // Taken before storing, so the checkpoint's time can be bounded from below.
    long before = System.currentTimeMillis();
    storeCheckpoint(ds);
    assertNotNull(curator.get().checkExists().forPath("/connectors/checkpoints/ds_checkpoint"));
    Checkpoint read = history().getCheckpoint("ds_checkpoint");
    assertEquals(ImmutableMap.of("offset", 10, "file", "a.log"), read.getParams());
    assertTrue(read.getTime() >= before);

    // Resetting the plugin's state for the collection removes the checkpoint.
    assertEquals(200, RunningProgram.call("PUT", "/connectors/plugins/lucid.logstash/state?collection=" + C, null).status);
    assertNull(history().getCheckpoint("ds_checkpoint"));
    // Stored again so that the delete below has a checkpoint of its own to remove.
    storeCheckpoint(ds);
    assertEquals(204, RunningProgram.call("DELETE", "/connectors/datasources/ds_checkpoint", null).status);
    assertNull(history().getCheckpoint("ds_checkpoint"));
  }

  @Test
  public void theCrawlDatabaseKeepsItsTablesAcrossOpensUntilDropped() throws Exception {
    ConnectorConfig config = new ConnectorConfig("lucid.logstash", Connector.class.getName());
    MapDbConnectorDb db = new MapDbConnectorDb();
    // The same connector and data source id on both opens is what makes them share one directory.
    db.init(null, config, "ds_crawl", new HashMap<String, Object>());
    db.open();
    db.initTable("crawl_items");
    for (String key : new String[]{"a", "b", "c"}) {
      db.insertItem("crawl_items", key, new HashMap<>(ImmutableMap.of("status", key + "-fetched")));
    }
    // Committed and closed so that the reopen reads from disk.
    db.commitUpdates("batch1");
    db.close();
    File dir = new File(Constants.CONNECTORS_CRAWLDB_DIR, "lucid.logstash/ds_crawl/mapdb");
    assertTrue(dir.isDirectory());

    MapDbConnectorDb again = new MapDbConnectorDb();
    again.init(null, config, "ds_crawl", new HashMap<String, Object>());
    again.open();
    assertTrue(again.hasTable("crawl_items"));
    // The table count matches the three inserted keys after the reopen.
    assertEquals(ImmutableMap.of("count", 3), again.getTableStats("crawl_items"));
    assertEquals(ImmutableMap.of("status", "b-fetched"), again.getItem("crawl_items", "b"));
    final List<String> visited = new ArrayList<>();
    // The visit starts from key b, so a is skipped and the keys come back in order.
    again.visit("crawl_items", new DbVisitor("b", null, 10) {
      @Override
      public void visit(String key, Object value) {
        visited.add(key);
      }
    });
    assertEquals("[b, c]", visited.toString());
    // dropDb removes the whole directory, not just its tables.
    again.dropDb();
    assertFalse(dir.exists());

    // the program opens a data source's crawl database there, and its reset drops it
    assertEquals(200, RunningProgram.call("POST", "/connectors/datasources",
        dataSource("ds_crawl_db", ",\"db\":{\"type\":\"" + MapDbConnectorDb.class.getName() + "\"}")).status);
    // A freshly opened database reports no tables.
    assertEquals("{\"id\":\"ds_crawl_db\",\"tables\":{}}", RunningProgram.call("GET", "/connectors/datasources/ds_crawl_db/db", null).body);
    File programs = new File(Constants.CONNECTORS_CRAWLDB_DIR, "lucid.logstash/ds_crawl_db/mapdb");
    assertTrue(programs.isDirectory());
    // The collection's state reset also removes this data source's crawl directory.
    assertEquals(200, RunningProgram.call("PUT", "/connectors/plugins/lucid.logstash/state?collection=" + C, null).status);
    assertFalse(programs.exists());
    assertEquals(204, RunningProgram.call("DELETE", "/connectors/datasources/ds_crawl_db", null).status);
  }
}
