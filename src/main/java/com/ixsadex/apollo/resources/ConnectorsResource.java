/*
 * Serves the connectors REST service by passing each call to the injected ConnectorManager. Most
 * calls send any exception through one mapping, error, which turns it into a RESTError with a
 * suitable status. The resource counts as started only once init has handed the manager its data
 * source history and store. Calls on one data source first ask the manager whether it exists, and
 * the crawl-database calls share the db lookup. Some calls combine manager results themselves: job
 * lists, database summaries, item pages, merged security filters and per-connector usage counts.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.MultiPartFormUtils;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.client.resources.ConnectorsClientResource;
import com.ixsadex.common.ConnectorsConstants;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.ConnectorManager;
import com.ixsadex.connectors.DataSourceHistory;
import com.ixsadex.connectors.DataSourceManager;
import com.ixsadex.connectors.DataSourceValidationException;
import com.ixsadex.connectors.Error;
import com.ixsadex.connectors.JobStateException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * The connectors service: connector types, data sources, their jobs, history, crawl databases and
 * resources, handed to the {@link ConnectorManager}. The paths and parameters are those of
 * {@link ConnectorsClientResource}. An unknown data source is a 404, invalid data sources a 400
 * listing the validation errors, a job in the way a 409, a missing resource file a 404, and any
 * other refusal of the manager a 400 with its message.
 */
@ServiceName(ConnectorsConstants.SERVICE_NAME)
@Path(ConnectorsConstants.API_PATH)
public class ConnectorsResource extends AbstractResource implements ConnectorsClientResource {

  /**
   * Does all the work; this class only checks arguments, shapes results and maps exceptions.
   */
  private final ConnectorManager manager;
  /**
   * Written by init and read by hasStarted, possibly on different threads. Volatile makes the
   * write visible to readers. It is set only after manager.init returns, so a failing init leaves
   * it false.
   */
  private volatile boolean started;

  @Inject
  public ConnectorsResource(ConnectorManager manager, ServiceInstanceFactory serviceFactory) {
    super(serviceFactory);
    this.manager = manager;
  }

  /**
   * Loads the data sources once their store and history are ready.
   */
  @WhenReady
  public void init(DataSourceHistory history, DataSourceManager dataSources) {
    // Must come before started is set, so the service never reports itself started while
    // manager.init is still running.
    manager.init(history, dataSources);
    started = true;
  }

  @Override
  protected boolean hasStarted() {
    return started;
  }

  @Override
  protected Map<String, Object> addAdditionalProperties() {
    return manager.getConnectorStatus().toMap();
  }

  /**
   * Checks the exception's type in order, and the first match wins. A JobStateException with
   * message "Job running" and jobs [ds1] becomes a 409 with "Job running [ds1]". Any unmatched
   * exception becomes a 400 that uses its message, or its toString when the message is null, so
   * the text is never "null".
   */
  private static RESTError error(Exception e) {
    if (e instanceof DataSourceValidationException) {
      return new RESTValidationError(((DataSourceValidationException) e).getErrors());
    }
    if (e instanceof FileNotFoundException) {
      return new RESTError(Response.Status.NOT_FOUND, Errors.General, e.getMessage());
    }
    if (e instanceof JobStateException) {
      return new RESTError(Response.Status.CONFLICT, Errors.General, e.getMessage() + " " + ((JobStateException) e).getJobs());
    }
    return new RESTError(Response.Status.BAD_REQUEST, Errors.General, e.getMessage() != null ? e.getMessage() : e.toString());
  }

  private static RESTError notFound(String what) {
    return new RESTError(Response.Status.NOT_FOUND, Errors.General, what + " not found.");
  }

  /**
   * Guards the calls that name one data source. Any exception raised inside the block, including a
   * failing exists call, is passed through error.
   */
  private void checkDataSource(String id) throws RESTError {
    try {
      if (!manager.exists(id)) {
        throw notFound("Data source '" + id + "'");
      }
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public Set<String> getConnectorTypes0() throws RESTError {
    return manager.getConnectorTypes();
  }

  @Override
  public void reset(boolean initRegistry) throws RESTError {
    try {
      manager.reset(initRegistry);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public void connectorsShutdown() throws RESTError {
    try {
      manager.shutdown();
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public Set<String> getConnectorTypes() throws RESTError {
    return manager.getConnectorTypes();
  }

  @Override
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError {
    return manager.getConnectorTypesByCategory();
  }

  @Override
  public boolean initConnector(String alias, String className) throws RESTError {
    try {
      return manager.initConnector(alias, className);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public List<String> close(String connectorType, String collection, boolean dryRun) throws RESTError {
    try {
      return manager.close(connectorType, collection, dryRun);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public Set<String> getConnectorSpecs0(String type) throws RESTError {
    // Delegates to getConnectorSchemaTypes, so it shares that method's not-found check and
    // mapping.
    return getConnectorSchemaTypes(type);
  }

  @Override
  public Set<String> getConnectorSchemaTypes(String connectorType) throws RESTError {
    // This check sits outside the try, so the 404 reaches the caller as built. Only the manager's
    // lookup goes through error.
    if (!manager.isAvailable(connectorType)) {
      throw notFound("Connector '" + connectorType + "'");
    }
    try {
      // Returns only the type names, which are the keys of the manager's map of schema types.
      return manager.getConnectorSchemaTypes(connectorType).keySet();
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public ObjectType getConnectorSchemaType(String connectorType, String type) throws RESTError {
    DataSourceType dsType;
    try {
      // When the connector is unavailable, the lookup is skipped and dsType stays null. That case
      // and an unknown type therefore both produce the single 404 below.
      dsType = manager.isAvailable(connectorType) ? manager.getConnectorSchemaType(connectorType, type) : null;
    } catch (Exception e) {
      throw error(e);
    }
    // Thrown outside the try, so this 404 is not remapped.
    if (dsType == null) {
      throw notFound("Data source type '" + type + "' of connector '" + connectorType + "'");
    }
    return dsType.getSchema();
  }

  @Override
  public void setClosing(String connectorTypeId, String collection, boolean close) throws RESTError {
    try {
      manager.setClosing(connectorTypeId, collection, close);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * Drops the crawl databases and checkpoints of the connector's data sources (of the collection).
   */
  @Override
  public Map<String, Object> reset(String connectorTypeId, String collection) throws RESTError {
    try {
      return manager.resetAll(connectorTypeId, collection);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public JobStatus startJob(String dataSourceId) throws RESTError {
    // Runs before the try, so an unknown id is rejected before the manager is asked to start a
    // job.
    checkDataSource(dataSourceId);
    try {
      // The manager reports the job as a map, which is converted to the client's JobStatus model.
      return JobStatus.fromMap(manager.startJob(dataSourceId));
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public List<JobStatus> listJobs(String connectorType) throws RESTError {
    try {
      // Built inside the try, so a failure converting any single job map is also mapped by error.
      // The list keeps the manager's order.
      List<JobStatus> res = new ArrayList<>();
      for (Map<String, Object> job : manager.listJobs(connectorType)) {
        res.add(JobStatus.fromMap(job));
      }
      return res;
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * The status of the data source's job, running or last run.
   */
  @Override
  public JobStatus getJobStatus(String dataSourceId) throws RESTError {
    JobStatus status;
    try {
      status = manager.getStatus(dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
    // A data source with no job status gets a 404 such as "Job 'ds1' not found.".
    if (status == null) {
      throw notFound("Job '" + dataSourceId + "'");
    }
    return status;
  }

  @Override
  public Map<String, Object> getPipelineStats(String dataSourceId) throws RESTError {
    try {
      return manager.getPipelineStats(dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public boolean stopJob(String dataSourceId, boolean shouldAbort, long waitTimeMs) throws RESTError {
    try {
      return manager.stopJob(dataSourceId, shouldAbort, waitTimeMs);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public List<Error> finishAllJobs(String connectorType, String collection, boolean shouldAbort, long waitTimeMsPerCon) throws RESTError {
    // Returns the manager's list of per-connector Error values as is. Thrown exceptions are not
    // passed through error.
    return manager.finishAllJobs(connectorType, collection, shouldAbort, waitTimeMsPerCon);
  }

  @Override
  public DataSource addDataSource(DataSource dataSource) throws RESTError {
    try {
      return manager.addDataSource(dataSource);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public DataSource getDataSource(String dataSourceId) throws RESTError {
    // Checks existence first, so this method never returns a result for an unknown id.
    checkDataSource(dataSourceId);
    try {
      return manager.getDataSource(dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public List<DataSource> getDataSources(String collection) throws RESTError {
    try {
      return manager.getDataSources(collection);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public void removeDataSource(String dataSourceId, boolean force) throws RESTError {
    checkDataSource(dataSourceId);
    try {
      manager.removeDataSource(dataSourceId, force);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public List<String> removeDataSources(String collection, boolean force) throws RESTError {
    try {
      return manager.removeDataSources(collection, force);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * @return whether the stored data source changed
   */
  @Override
  public boolean updateDataSource(String id, DataSource dataSource) throws RESTError {
    checkDataSource(id);
    try {
      // Rebuilds the data source around the id from the path and never reads an id from the body.
      // For example, a PUT to "a" whose body carries id "b" updates "a".
      return manager.updateDataSource(new DataSource(id, dataSource.getConnector(), dataSource.getType(),
          dataSource.getPipeline(), dataSource.getDescription(), dataSource.getProperties()));
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * Removes the documents of the data source from its collection.
   */
  @Override
  public void deleteOutputData(String dataSourceId) throws RESTError {
    checkDataSource(dataSourceId);
    try {
      manager.deleteOutputData(dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * Shared by the crawl-database calls: it checks that the data source exists, then looks up its
   * database. A null database becomes a 404 such as "Crawl database of data source 'ds1' not
   * found.".
   */
  private ConnectorDb db(String id) throws RESTError {
    checkDataSource(id);
    ConnectorDb db;
    try {
      db = manager.getConnectorDb(id);
    } catch (Exception e) {
      throw error(e);
    }
    if (db == null) {
      throw notFound("Crawl database of data source '" + id + "'");
    }
    return db;
  }

  /**
   * {"id": data source id, "tables": {table: its statistics}}.
   */
  @Override
  public Map<String, Object> getDb(String id) throws RESTError {
    ConnectorDb db = db(id);
    try {
      // A TreeMap lists the tables sorted by name. The outer LinkedHashMap keeps "id" before
      // "tables" in the JSON.
      Map<String, Object> tables = new TreeMap<>();
      for (String table : db.listTables()) {
        tables.put(table, db.getTableStats(table));
      }
      Map<String, Object> res = new LinkedHashMap<>();
      res.put("id", id);
      res.put("tables", tables);
      return res;
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public void dropDb(String id) throws RESTError {
    try {
      db(id).dropDb();
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public Map<String, Object> getTableStats(String id, String table) throws RESTError {
    Map<String, Object> stats;
    try {
      stats = db(id).getTableStats(table);
    } catch (Exception e) {
      throw error(e);
    }
    // An unknown table gives a null result from getTableStats, which becomes a 404 naming the
    // table.
    if (stats == null) {
      throw notFound("Table '" + table + "'");
    }
    return stats;
  }

  @Override
  public boolean dropTable(String id, String table) throws RESTError {
    try {
      return db(id).dropTable(table);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * {"items": {key: item}, "rows": count}: from the start key on, rows of them (10 when not
   * positive).
   */
  @Override
  public Map<String, Object> getItems(String id, String table, String start, int rows) throws RESTError {
    ConnectorDb db = db(id);
    // Declared final so the anonymous visitor below can add to it.
    final Map<String, Object> items = new LinkedHashMap<>();
    try {
      // A missing table is not an error. It yields an empty page, {"items": {}, "rows": 0}.
      if (db.hasTable(table)) {
        // A rows value of 0 or less is replaced by 10. For example, rows=-1 passes a limit of 10
        // to the visitor.
        db.visit(table, new DbVisitor(start, null, rows > 0 ? rows : 10) {
          @Override
          public void visit(String key, Object value) {
            // The LinkedHashMap keeps items in the order the visitor delivers them.
            items.put(key, value);
          }
        });
      }
    } catch (Exception e) {
      throw error(e);
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("items", items);
    // Reports how many items were collected, not how many rows were requested.
    res.put("rows", items.size());
    return res;
  }

  @Override
  public Object getItem(String id, String table, String itemId) throws RESTError {
    Object item;
    try {
      item = db(id).getItem(table, itemId);
    } catch (Exception e) {
      throw error(e);
    }
    // A missing item becomes a 404 such as "Item 'k1' not found.".
    if (item == null) {
      throw notFound("Item '" + itemId + "'");
    }
    return item;
  }

  @Override
  public void deleteItem(String id, String table, String itemId) throws RESTError {
    try {
      db(id).removeItem(table, itemId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public DataSource validateDataSource(boolean removeUnknownProps, boolean verifyAccess, DataSource dataSource) throws RESTError {
    try {
      // The argument order differs: the manager takes the data source first, then the two flags.
      return manager.validateDataSource(dataSource, removeUnknownProps, verifyAccess);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * The job statuses of the data source's runs, oldest first; cumulative, one map of the totals.
   */
  @Override
  public List<Map<String, Object>> getHistory(boolean cumulative, String id) throws RESTError {
    // The single totals map is wrapped in a one-element list so both modes share one return type.
    // Neither branch passes exceptions through error.
    if (cumulative) {
      return Collections.singletonList(manager.getCumulativeHistory(id));
    }
    return manager.getHistory(id);
  }

  @Override
  public void removeHistory(String id) throws RESTError {
    // No try block, so any exception from the manager propagates without mapping.
    manager.removeHistory(id);
  }

  @Override
  public List<Resource> listResources(String connectorTypeId, String collection, String dataSourceId) throws RESTError {
    try {
      return manager.listResources(connectorTypeId, collection, dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * Stores the file of the form (the part with a file name, else the first part), replacing one of
   * the same name.
   */
  @Override
  public void uploadResource(String connectorTypeId, String name, String collection, String dataSourceId, FormDataMultiPart formData) throws RESTError {
    // The try-with-resources closes the form's stream after the upload, whether it succeeds or
    // fails.
    try (InputStream is = MultiPartFormUtils.getInputStream(formData)) {
      manager.uploadResource(connectorTypeId, new Resource(name, 0), is, collection, dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public void deleteResource(String connectorTypeId, String name, String collection, String dataSourceId) throws RESTError {
    try {
      manager.deleteResource(connectorTypeId, name, collection, dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  @Override
  public InputStream openResource(String connectorTypeId, String name, String collection, String dataSourceId) throws RESTError {
    try {
      return manager.openResource(connectorTypeId, name, collection, dataSourceId);
    } catch (Exception e) {
      throw error(e);
    }
  }

  /**
   * The filter of what the user may see of the collection, as the connectors of its data sources
   * build it: none (no content) when none builds one, the one filter when one does, and the
   * filters joined with OR (their nested clauses together) when several do.
   */
  @Override
  public SecurityFilter buildSecurityFilter(String collectionName, String username) throws RESTError {
    List<SecurityFilter> filters = new ArrayList<>();
    try {
      // Asks each data source of the collection in turn. Those that return no filter are skipped.
      for (DataSource ds : manager.getDataSources(collectionName)) {
        SecurityFilter filter = manager.buildSecurityFilter(ds.getId(), username);
        if (filter != null) {
          filters.add(filter);
        }
      }
    } catch (Exception e) {
      throw error(e);
    }
    // With no filters the result is null. A single filter is returned unchanged, not wrapped in
    // parentheses.
    if (filters.size() <= 1) {
      return filters.isEmpty() ? null : filters.get(0);
    }
    StringBuilder query = new StringBuilder();
    Map<String, String> clauses = new LinkedHashMap<>();
    for (SecurityFilter filter : filters) {
      // Each filter is wrapped in parentheses before joining, so its own operators stay grouped.
      // For example, "a:1" and "b:2 AND c:3" become "(a:1) OR (b:2 AND c:3)".
      query.append(query.length() > 0 ? " OR " : "").append('(').append(filter.getFilter()).append(')');
      // When two filters share a clause name, the later one's value replaces the earlier, and the
      // LinkedHashMap keeps that name at its first position.
      clauses.putAll(filter.getNestedClauses());
    }
    return new SecurityFilter(query.toString(), clauses);
  }

  /**
   * The number of data sources of each connector, as "&lt;connector&gt;.datasource.count".
   */
  @Override
  public Map<String, Long> getUsageNumbers() throws RESTError {
    // A TreeMap returns the counts sorted by key.
    Map<String, Long> res = new TreeMap<>();
    try {
      // Seeds a 0 for every connector type, so types without data sources still appear.
      for (String connector : manager.getConnectorTypes()) {
        res.put(connector + ConnectorsConstants.METRICS_CONNECTOR_DS_COUNT_SUFFIX, 0L);
      }
      for (DataSource ds : manager.getDataSources()) {
        String key = ds.getConnector() + ConnectorsConstants.METRICS_CONNECTOR_DS_COUNT_SUFFIX;
        // Adds one per data source. With types web and fs and two web data sources, web's key ends
        // at 2 and fs's stays at 0. A connector missing from the type list gets its own key,
        // starting at 1.
        res.put(key, (res.containsKey(key) ? res.get(key) : 0L) + 1);
      }
    } catch (Exception e) {
      throw error(e);
    }
    return res;
  }
}
