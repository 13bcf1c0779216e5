/*
 * Keeps data sources in the injected DataSourceStore, keyed by id, and offers listing, lookup,
 * add, update and removal on top of it. Any ItemStoreException from the store is rethrown wrapped
 * in a plain Exception. Add, update and removal report to the registered DataSourceListeners: OK
 * after the store write succeeds, or EXCEPTION from the catch block before rethrowing. Listeners
 * sit in an in-memory list that starts with the constructor's logging listener, and fireListeners
 * calls them in order on the caller's thread.
 */
package com.ixsadex.connectors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.common.models.DataSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton(baseClass = DataSourceManager.class)
public class ZKDataSourceManager extends DataSourceManager {
  private static final Logger LOG = LoggerFactory.getLogger(ZKDataSourceManager.class);
  /**
   * Every read goes straight to the store; this class keeps no copy of the data sources.
   */
  private final DataSourceStore store;

  /**
   * A plain ArrayList, so a listener that calls addListener or removeListener from processEvent
   * makes the loop in fireListeners throw ConcurrentModificationException.
   */
  private final List<DataSourceListener> listeners = new ArrayList<DataSourceListener>();

  @Inject
  public ZKDataSourceManager(final DataSourceStore store) {
    super();
    this.store = store;

    // add a simple listener to log data source updates
    addListener(new DataSourceListener() {
      @Override
      public void processEvent(DataSourceEvent event) {
        String msg = getClass().getSimpleName()+": "+event.getType()+" "+event.getStatus();
        // The message and data source parts are appended only when present, so failure events with
        // a null data source still log their type and status.
        if (event.getMessage() != null) {
          msg += " msg='"+event.getMessage()+"'";
        }
        if (event.getDataSource() != null) {
          DataSource ds = event.getDataSource();
          msg += " "+ds.getConnector()+"/"+ds.getType()+" id "+ds.getId();
        }
        LOG.info(msg);
      }
    });
  }

  @WhenReady
  public void init(DataSourceStore ignored) {}

  public void syncSave() throws Exception {}

  public int initialLoad(ConnectorManager cm) throws Exception {
    try {
      // Only counts the stored ids; no data source bodies are read.
      List<String> ids =  store.listItems();
      return ids.size();
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }

  public List<DataSource> getDataSources() throws Exception {
    try {
      return this.store.getItems();
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  public DataSource doGetDataSource(String dsId) throws Exception {
    try {
      ItemReadStore.ItemAndVersion<DataSource> item = this.store.getItem(dsId);
      // An absent id yields null rather than an exception, so callers must check for null.
      if (!item.isPresent())
        return null;
      else
        return item.get();
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  public List<String> listDataSources(String collection) throws Exception {
    try {
      List<DataSource> dss = store.getItems();
      List<String> res = new LinkedList<>();
      for (DataSource d : dss) {
        // A null collection means no filter. For "c1", only ids whose getCollection equals "c1"
        // are kept, and a data source with a null collection is skipped.
        if (collection != null && !collection.equals(d.getCollection())) {
          continue;
        }
        res.add(d.getId());
      }
      return res;      
    } catch (ItemStoreException e) {
      throw new Exception(e);
    }
  }
  
  public List<DataSource> getDataSources(String collection) throws Exception {
    if (collection == null) {
      return getDataSources();
    } else {
      try {
        List<DataSource> dss = store.getItems();
        List<DataSource> res = new LinkedList<>();
        for (DataSource d : dss) {
          if (collection.equals(d.getCollection())) {
            res.add(d);
          }
        }
        return res;      
      } catch (ItemStoreException e) {
        throw new Exception(e);
      }
    }
  }
  
  /**
   * Returns true only if the id was absent before. An existing entry is overwritten and yields
   * false.
   */
  public boolean doAddDataSource(DataSource dataSource) throws Exception {
    try {
      boolean res = this.store.hasItem(dataSource.getId());
      this.store.putItem(dataSource.getId(), dataSource);
      // Listeners are told only after putItem succeeds.
      this.fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.OK,null, dataSource);
      return !res;
    } catch (ItemStoreException e) {
      fireListeners(DataSourceEvent.Type.ADD, DataSourceEvent.Status.EXCEPTION,e.toString(), dataSource);
      throw new Exception(e);      
    }
  }

  public boolean removeDataSource(String dsId) throws Exception {
    DataSource ds;
    try {
      // A null result means nothing to delete: no event fires and false is returned.
      ds =  getDataSource(dsId);
      if (ds != null) {
        this.store.deleteItem(dsId);
        // The event carries the data source read before deletion, since the store entry is now
        // gone.
        this.fireListeners(new DataSourceEvent(DataSourceEvent.Type.REMOVE.toString(),DataSourceEvent.Status.OK.toString(),ds));
      }
    } catch (ItemStoreException e) {
      // No data source object is available here, so the id goes into the event message instead.
      this.fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION, "id="+dsId+", EXCEPTION="+e.toString(), null);
      throw new Exception(e);      
    }
    return (ds != null);
  }

  public boolean doUpdateDataSource(DataSource dataSource) throws Exception {
    try {
      boolean res =  this.store.hasItem(dataSource.getId());
      // An unknown id is handed to addDataSource and its result returned. Otherwise the entry is
      // overwritten and true is returned.
      if (!res) {
        return addDataSource(dataSource);
      } else {
        this.store.putItem(dataSource.getId().toString(), dataSource);
        this.fireListeners(new DataSourceEvent(DataSourceEvent.Type.UPDATE.toString(),DataSourceEvent.Status.OK.toString(),dataSource));
      }
      return res;
    } catch (ItemStoreException e) {
      fireListeners(DataSourceEvent.Type.UPDATE, DataSourceEvent.Status.EXCEPTION, e.toString(), dataSource);
      throw new Exception(e);      
    }
  }

  public List<String> removeDataSources(String collection) throws Exception {
    try {
      List<DataSource> dss = this.store.getItems();
      // Only ids that removeDataSource actually deleted end up in the result.
      List<String> res = new ArrayList<>();
      for (DataSource d : dss) {
        if (collection != null && !collection.equals(d.getCollection())) {
          continue;
        }
        // Each removal fires its own REMOVE event. removeDataSource rethrows store errors as plain
        // Exception, so the catch below only handles getItems, and removals done before a failure
        // stay done.
        if (removeDataSource(d.getId())) {
          res.add(d.getId());
        }
      }
      return res;      
    } catch (ItemStoreException e) {
      this.fireListeners(DataSourceEvent.Type.REMOVE, DataSourceEvent.Status.EXCEPTION, "collection="+collection+", EXCEPTION="+e.toString(), null);
      throw new Exception(e);      
    }
  }
  
  public void addListener(DataSourceListener listener) {
    this.listeners.add(listener);
  }
  
  public void removeListener(DataSourceListener listener) {
    // Matches by equals and drops only the first matching entry.
    this.listeners.remove(listener);
  }
  
  public void fireListeners(DataSourceEvent e) {
    // A listener that throws stops the later listeners and propagates to the caller, after the
    // store change has already been made.
    for (DataSourceListener cl : this.listeners) {
      cl.processEvent(e);
    }
  }
}
