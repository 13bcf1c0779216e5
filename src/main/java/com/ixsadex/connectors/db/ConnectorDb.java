package com.ixsadex.connectors.db;

import com.ixsadex.common.models.ConnectorConfig;
import com.ixsadex.connectors.Connector;

import java.util.Map;
import java.util.Set;

/**
 * The crawl database of a data source: named tables of items by key, kept across the runs of its
 * jobs. It is opened before use; an implementation gives the do* operations.
 */
public abstract class ConnectorDb {

  protected Connector connector;
  protected ConnectorConfig config;
  protected String connectorName;
  protected String dsId;
  protected Map<String, Object> params;
  /**
   * The flag is volatile so isOpen can read it without the lock; open and close change it only
   * under the lock.
   */
  private volatile boolean open;

  /**
   * @param params the database settings: the connector's, with the data source's "db" over them
   */
  public void init(Connector connector, ConnectorConfig config, String dsId, Map<String, Object> params) {
    // init must come before open, because the do* operations use these fields.
    this.connector = connector;
    this.config = config;
    // The config must not be null.
    this.connectorName = config.getName();
    this.dsId = dsId;
    this.params = params;
  }

  public boolean isOpen() {
    return open;
  }

  public synchronized void open() throws Exception {
    // Opening twice calls doOpen only once.
    if (!open) {
      doOpen();
      // The flag is set only after doOpen succeeds. If doOpen throws, the database stays closed
      // and a later open tries again.
      open = true;
    }
  }

  public synchronized void close() throws Exception {
    if (open) {
      // If doClose throws, the database still counts as open, and close can be called again.
      doClose();
      open = false;
    }
  }

  /**
   * Closes the database and removes it with all its tables.
   */
  public synchronized void dropDb() throws Exception {
    // The database is closed before doDropDb runs. If close throws, nothing is dropped.
    close();
    doDropDb();
  }

  /**
   * The table and item operations below neither lock nor check that the database is open; callers
   * open it first.
   */
  public void initTable(String name) throws Exception {
    doInitTable(name);
  }

  public Set<String> listTables() throws Exception {
    return doListTables();
  }

  public boolean dropTable(String name) throws Exception {
    return doDropTable(name);
  }

  public void renameTable(String oldName, String newName) throws Exception {
    doRenameTable(oldName, newName);
  }

  /**
   * @return the table's statistics, e.g. {"count": 10}, or null for no such table
   */
  public Map<String, Object> getTableStats(String table) throws Exception {
    return doGetTableStats(table);
  }

  /**
   * @return the item, or null
   */
  public Object getItem(String table, String id) throws Exception {
    return doGetItem(table, id);
  }

  public void insertItem(String table, String id, Object item) throws Exception {
    doInsertItem(table, id, item);
  }

  /**
   * @return the item removed, or null
   */
  public Object removeItem(String table, String id) throws Exception {
    return doRemoveItem(table, id);
  }

  public void visit(String table, DbVisitor visitor) throws Exception {
    doVisit(table, visitor);
  }

  /**
   * The same batchId is meant to go to beginUpdates and to the commitUpdates that follows.
   */
  public void beginUpdates(String batchId) throws Exception {
    doBeginUpdates(batchId);
  }

  /**
   * Makes the updates since {@link #beginUpdates} durable.
   */
  public void commitUpdates(String batchId) throws Exception {
    doCommitUpdates(batchId);
  }

  public abstract boolean hasTable(String name) throws Exception;

  protected abstract void doOpen() throws Exception;

  protected abstract void doClose() throws Exception;

  protected abstract void doDropDb() throws Exception;

  protected abstract void doInitTable(String name) throws Exception;

  protected abstract Set<String> doListTables() throws Exception;

  protected abstract boolean doDropTable(String name) throws Exception;

  protected abstract void doRenameTable(String oldName, String newName) throws Exception;

  protected abstract Map<String, Object> doGetTableStats(String table) throws Exception;

  protected abstract Object doGetItem(String table, String id) throws Exception;

  protected abstract void doInsertItem(String table, String id, Object item) throws Exception;

  protected abstract Object doRemoveItem(String table, String id) throws Exception;

  protected abstract void doVisit(String table, DbVisitor visitor) throws Exception;

  protected abstract void doBeginUpdates(String batchId) throws Exception;

  protected abstract void doCommitUpdates(String batchId) throws Exception;
}
