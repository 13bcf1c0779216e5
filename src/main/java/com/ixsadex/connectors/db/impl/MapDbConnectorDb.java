/*
 * Stores connector crawl tables in a MapDB file under a directory built from the connector name
 * and data-source id, with each table kept as a named B-tree map in that file. doOpen must run
 * first: it creates the directory, builds the DB on a separate thread, and fills the `tables`
 * cache from every named collection already in the file. Item reads, inserts, removals, listings
 * and stats go through that cache. Visits and table creation check the DB itself. Commits happen
 * in doCommitUpdates, before a rename, and on close, where the file is also compacted.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.Constants;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.io.File;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDbConnectorDb extends ConnectorDb {

  private static final Logger     LOG    = LoggerFactory
                                             .getLogger(MapDbConnectorDb.class);

  /**
   * Null until doOpen assigns it from the open thread; the join in doOpen makes that assignment
   * visible before the cache is filled.
   */
  private DB                      db;

  /**
   * Cache from table name to the live MapDB tree map, so item calls skip a name lookup in the DB;
   * it must stay in step with the named collections in the file.
   */
  private Map<String, ConcurrentNavigableMap> tables =
      new ConcurrentHashMap<String, ConcurrentNavigableMap>();
  
  private int batch;

  /**
   * For example, connector "web" with dsId "42" gives CONNECTORS_CRAWLDB_DIR/web/42/mapdb; the
   * store file "data" sits inside it.
   */
  private String getPath() {
    return Constants.CONNECTORS_CRAWLDB_DIR + File.separator + connectorName
        + File.separator + dsId + File.separator + "mapdb";
  }

  @Override
  protected void doOpen() throws Exception {
    // Emptied so that maps from an earlier DB instance are not reused after a reopen.
    tables.clear();
    final File f = new File(getPath());
    if (!f.exists() && !f.mkdirs()) {
      throw new Exception("Directory " + f.getAbsolutePath()
          + " could not be created.");
    }
    // The DB is built with a memory-mapped file, an LRU cache of 1024 and no transaction journal,
    // and is closed at JVM shutdown.
    Thread t = new Thread("MapDb open thread") {

      @Override
      public void run() {
        MapDbConnectorDb.this.db = DBMaker.newFileDB(new File(f, "data"))
            .closeOnJvmShutdown().cacheSize(1024).strictDBGet()
            .cacheLRUEnable().mmapFileEnable()
            .transactionDisable().make();
      }

    };
    t.start();
    try {
      t.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted when opening DB");
    }
    // populate the tables cache
    Map<String, Object> m = db.getAll();
    for (Map.Entry<String, Object> e : m.entrySet()) {
      tables.put(e.getKey(), (ConcurrentNavigableMap) e.getValue());
    }
  }

  @Override
  protected void doDropDb() throws Exception {
    // Only removes the directory; neither the open DB nor the cache is touched.
    FileUtils.deleteDirectory(new File(getPath()));
  }

  @Override
  protected void doClose() throws Exception {
    Thread t = new Thread("MapDb close") {

      @Override
      public void run() {
        // closeOnJvmShutdown may have closed it already, when the program stops
        if (!db.isClosed()) {
          // Commit flushes pending writes, then compact reclaims file space before the store is
          // closed.
          db.commit();
          db.compact();
          db.close();
        }
      }

    };
    t.start();
    try {
      t.join();
    } catch (InterruptedException e) {
      LOG.warn("Interrupted when closing DB");
    }
  }

  @Override
  protected Object doGetItem(String table, String id) throws Exception {
    // An unknown table gives null here, while insert and remove throw.
    Map m = tables.get(table);    
    if (m == null) {
      return null;
    }
    return m.get(id);
  }

  @Override
  protected void doBeginUpdates(String batchId) throws Exception {

  }

  @Override
  synchronized protected void doCommitUpdates(String batchId) throws Exception {
      db.commit();
    
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doInsertItem(String table, String id, Object item)
      throws Exception {
    Map m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    // The write goes straight into the MapDB map and is persisted on the next commit or close.
    m.put(id, item);
  }

  @Override
  protected Object doRemoveItem(String table, String id) throws Exception {
    Map m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    Object res = m.remove(id);
    
    return res;
  }
  
  @Override
  synchronized protected void doInitTable(String name) throws Exception {
    // A repeated call is harmless: it logs and returns.
    if (tables.containsKey(name)) {
      LOG.info("Table '" + name + "' already initialized.");
      return;
    }
    
    ConcurrentNavigableMap m = null;
    // An existing collection of that name is reused, so its data survives a reopen.
    if (!db.exists(name)) {
      DB.BTreeMapMaker maker = db.createTreeMap(name);
      m = maker.make();
    } else {
      m = db.getTreeMap(name);      
    }
    tables.put(name, m);
    LOG.info("Initialized table '" + name + "'");
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doVisit(String table, DbVisitor visitor) throws Exception {
    if (!db.exists(table)) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    NavigableMap<String, Object> m = db.getTreeMap(table);
    // Both bounds are inclusive: start "b" and end "d" visit keys "b" through "d".
    if (visitor.getStartKey() != null) {
      m = m.tailMap(visitor.getStartKey(), true);
    }
    if (visitor.getEndKey() != null) {
      m = m.headMap(visitor.getEndKey(), true);
    }
    long cnt = 0;
    for (Map.Entry<String, Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());
      // The count is checked after each visit, so at least one entry is visited even when
      // getRows() is zero; rows 3 stops after the third entry.
      if (++cnt >= visitor.getRows()) {
        break;
      }
    }
  }

  @Override
  protected Set<String> doListTables() throws Exception {
    return tables.keySet();
  }

  @Override
  protected boolean doDropTable(String name) throws Exception {
    // The result reports whether the store held the name before it was deleted.
    tables.remove(name);
    boolean res = db.exists(name);
    db.delete(name);
    return res;
  }

  @Override
  protected void doRenameTable(String oldName, String newName) throws Exception {
    if (!tables.containsKey(oldName)) {
      throw new Exception("Table '" + oldName + "' does not exist.");
    }
    tables.remove(oldName);
    // The store is committed before the rename, then the cache is pointed at the map under its new
    // name.
    db.commit();
    db.rename(oldName, newName);
    tables.put(newName, db.getTreeMap(newName));
  }

  @Override
  public boolean hasTable(String name) throws Exception {
    return tables.containsKey(name);
  }

  @Override
  protected Map<String, Object> doGetTableStats(String table) throws Exception {
    if (!hasTable(table)) {
      return null;
    }
    Map<String, Object> res = new TreeMap<String, Object>();
    res.put("count", tables.get(table).size());
    return res;
  }
}
