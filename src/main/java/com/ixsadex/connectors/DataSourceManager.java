package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Base class defining DataSource management operations for storage and retrieval of persistent DataSource information.
 * 
 */
public abstract class DataSourceManager {
  
  /**
   * Add a DataSource to persistent storage. 
   * @param ds DataSource
   * @return true if the DataSource was added, false if not (e.g., already exists)
   * @throws Exception
   */
  public boolean addDataSource(DataSource ds) throws Exception {
    // encode password
    DataSource encodedDS = new DataSource(ds);
    // The value is read from ds and must be a String. Base64 is a reversible encoding, and
    // getDataSource reverses it.
    if (encodedDS.getProperty("password") != null) {
      encodedDS.getProperties().put("password", Base64.encodeBase64String(((String)ds.getProperty("password")).getBytes("UTF-8")));
    }
    return doAddDataSource(encodedDS);
  }
  
  /**
   * Update a DataSource in persistent storage.
   * @param ds replacement DataSource
   * @return true if the DataSource was updated false if not.
   * @throws Exception
   */
  public boolean updateDataSource(DataSource ds) throws Exception {
    // encode password
    DataSource encodedDS = new DataSource(ds);
    // Same rule as in addDataSource: storage only ever receives the encoded form.
    if (encodedDS.getProperty("password") != null) {
      encodedDS.getProperties().put("password", Base64.encodeBase64String(((String)ds.getProperty("password")).getBytes("UTF-8")));
    }
    return doUpdateDataSource(encodedDS);
 }
   
  /**
   * Get a DataSource by id from persistent storage. If not found returns null;
   * @param dsId DataSource id
   * @return DataSource or null if not found
   * @throws Exception
   */
  public DataSource getDataSource(String dsId) throws Exception {
    // This assumes the stored password was written by addDataSource or updateDataSource. Decoded
    // bytes are read back as UTF-8.
    DataSource ds = doGetDataSource(dsId);
    if (ds != null) {
      // decode password
      if (ds.getProperty("password") != null) {
        ds.getProperties().put("password", new String(Base64.decodeBase64((String)ds.getProperty("password")), "UTF-8"));
      }
    }    
    return ds;
  }
  
  /**
   * Subclasses should implement this method to support add operations.
   * @param ds DataSource
   * @return true if added, false if not
   * @throws Exception
   */
  public abstract boolean doAddDataSource(DataSource ds) throws Exception;
  
  /**
   * Subclasses should implement this method to support update operations.
   * @param ds DataSource
   * @return true if updated, false if not
   * @throws Exception
   */
  public abstract boolean doUpdateDataSource(DataSource ds) throws Exception;
  
  /**
   * Subclasses should implement this method to support getDataSource operation.
   * @param dsId unique DataSource id
   * @return DataSource or null if not found
   * @throws Exception
   */
  public abstract DataSource doGetDataSource(String dsId) throws Exception;
  
  /**
   * Remove a DataSource from persistent storage by id
   * @param dsId unique id of the DataSource
   * @return true if removed, false if not (e.g., not present).
   * @throws Exception
   */
  public abstract boolean removeDataSource(String dsId) throws Exception;
  
  /**
   * Subclasses should implement this method to support removal operations
   * @param connector connector name
   * @return removed data source names
   * @throws Exception
   */
  public abstract List<String> removeDataSources(String connector) throws Exception;
  
  /**
   * Return all DataSources from persistent storage
   * @return List of all DataSources.
   * @throws Exception
   */
  public abstract List<DataSource> getDataSources() throws Exception;
  
  /**
   * Get a list of {@link DataSource}s for a given connector
   * @param connector connector name aka type
   * @return DataSource objects for the given connector
   * @throws Exception
   */
  public abstract List<DataSource> getDataSources(String connector) throws Exception;
  
  /**
   * Get a list of {@link DataSource} ids for a given connector
   * @param connector connector name aka type
   * @return ids of DataSources for a given connector
   * @throws Exception
   */
  public abstract List<String> listDataSources(String connector) throws Exception;
  
  /**
   * Perform any actions necessary to ensure stored DataSources are persisted. May not apply to all DataSource models
   * (e.g., ZK-based ones)
   * @throws Exception
   */
  public abstract void syncSave() throws Exception;
  
  /**
   * Perform initial load of DataSources to prepare persistent storage. If successful, it returns the number of
   * DataSources loaded.
   * @param ccm connectors
   * @return Number of DataSources loaded
   * @throws Exception
   */
  public abstract int initialLoad(ConnectorManager ccm) throws Exception;
  
  /**
   * Add a {@link DataSourceListener} instance.
   * @param listener listener
   */
  public abstract void addListener(DataSourceListener listener);
  
  /**
   * Remove a {@link DataSourceListener} instance.
   * @param listener listener
   */
  public abstract void removeListener(DataSourceListener listener);
  
  /**
   * Pass the given event on to any listeners.
   * @param event event object
   */
  public abstract void fireListeners(DataSourceEvent event);
  
  /**
   * Construct an event from the type, status, optional message, and data source, and pass it on
   * to any listeners.
   * @param type event type
   * @param status event status
   * @param msg event message
   * @param ds DataSource data
   * @throws Exception
   */
  public void fireListeners(DataSourceEvent.Type type, DataSourceEvent.Status status, String msg, DataSource ds) throws Exception {
    // decode password
    if (ds.getProperty("password") != null) {
      // ds must be non-null and carry an encoded password. The password is decoded in place on ds
      // itself, so passing an already decoded DataSource decodes it a second time.
      ds.getProperties().put("password", new String(Base64.decodeBase64((String)ds.getProperty("password")), "UTF-8"));
    }
    // Listeners receive the enum names as strings, matching DataSourceEvent.Type and Status.
    fireListeners(new DataSourceEvent(type.toString(), status.toString(), msg, ds));
  }
  
  
}
