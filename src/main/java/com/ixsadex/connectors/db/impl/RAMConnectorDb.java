/*
 * Keeps crawl tables only in memory: a HashMap from table name to a sorted concurrent map, so all
 * data is lost with the object. Open, close, begin and commit do nothing, and dropping the
 * database just empties the name map. Item calls look the table up by name; reads of an unknown
 * table give null, while writes, removals, renames and visits on one throw.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RAMConnectorDb extends ConnectorDb {
  private static final Logger LOG = LoggerFactory.getLogger(RAMConnectorDb.class);
  
  /**
   * A plain HashMap, not synchronized, while each table inside is a concurrent skip-list map.
   */
  Map<String, Map> tables = new HashMap<String, Map>();

  @Override
  protected void doDropDb() throws Exception {
    tables.clear();
  }

  @Override
  protected void doOpen() throws Exception {
  }

  @Override
  protected void doClose() throws Exception {
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Object doGetItem(String table, String id) throws Exception {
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
  protected void doCommitUpdates(String batchId) throws Exception {
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doInsertItem(String table, String id, Object item) throws Exception {
    Map m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    m.put(id, item);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Object doRemoveItem(String table, String id) throws Exception {
    Map m = tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    return m.remove(id);
  }

  @Override
  protected void doInitTable(String name) throws Exception {
    // A repeated call only logs and keeps the existing table and its entries.
    if (tables.containsKey(name)) {
      LOG.info("Table '" + name + "' already initialized.");
      return;
    }
    
    // A skip-list map keeps keys sorted, which the tailMap and headMap ranges in doVisit rely on.
    tables.put(name, new ConcurrentSkipListMap());
    LOG.info("Initialized table '" + name + "'");
    
  }

  @Override
  protected Set<String> doListTables() throws Exception {
    return tables.keySet();
  }

  @Override
  protected boolean doDropTable(String name) throws Exception {
    // True only if a table of that name existed.
    return tables.remove(name) != null;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void doRenameTable(String oldName, String newName) throws Exception {    
    if (!tables.containsKey(oldName)) {
      throw new Exception("Table '" + oldName + "' does not exist.");
    }
    // The same map object moves to the new name, so its entries are kept; any table already named
    // newName is replaced.
    Map m = tables.remove(oldName);
    tables.put(newName, m);
    
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected void doVisit(String table, DbVisitor visitor) throws Exception {
    // The cast holds because doInitTable stores only skip-list maps.
    NavigableMap<String,Object> m = (NavigableMap) tables.get(table);
    if (m == null) {
      throw new Exception("Table '" + table + "' does not exist.");
    }
    // Start and end keys are both inclusive.
    if (visitor.getStartKey() != null) {
      m = m.tailMap(visitor.getStartKey(), true);
    }
    if (visitor.getEndKey() != null) {
      m = m.headMap(visitor.getEndKey(), true);
    }
    long cnt = 0;
    for (Map.Entry<String, Object> e : m.entrySet()) {
      visitor.visit(e.getKey(), e.getValue());
      // The count is tested after visiting, so at least one entry is seen even when getRows() is
      // zero.
      if (++cnt >= visitor.getRows()) {
        break;
      }
    }    
  }

  @Override
  public boolean hasTable(String name) throws Exception {
    return tables.containsKey(name);
  }
  
  @SuppressWarnings("unchecked")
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
