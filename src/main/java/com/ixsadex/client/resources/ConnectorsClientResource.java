package com.ixsadex.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.Resource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.DataSourceValidationException;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * All paths below are relative to /connectors.
 */
@ServiceName("connectors")
@Path("/connectors")
public interface ConnectorsClientResource {

  /**
   * This is the set of base data source types (e.g. those that are already in the list of plugins that
   * get loaded).  These are the values that would be used in the 'type' field when creating a new data source.
   *
   * @return A Set of the data source types that can be used
   * @throws RESTError
   */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Set<String> getConnectorTypes0() throws RESTError;

  /**
   * A bare GET returns the type set without the "plugins" segment, the same shape as
   * getConnectorTypes.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("status")
  public ServiceStatus.ServiceStatusSet getStatus();

  /**
   * This reset on "status" is separate from the per-connector reset on
   * "plugins/{connector}/state". When initRegistry is omitted, JAX-RS binds the primitive as
   * false.
   */
  @PUT
  @Path("status")
  public void reset(@QueryParam("initRegistry") boolean initRegistry) throws RESTError;

  /**
   * DELETE on "status" shuts the connectors service down; it does not clear status data.
   */
  @DELETE
  @Path("status")
  public void connectorsShutdown() throws RESTError;

  /**
   * This returns the same Set shape as the root GET, but under the explicit "plugins" path.
   */
  @GET
  @Path("plugins")
  @Produces({MediaType.APPLICATION_JSON})
  public Set<String> getConnectorTypes() throws RESTError;

  /**
   * The result is nested maps of plain strings, so callers read entries by key rather than through
   * a typed model.
   */
  @GET
  @Path("pluginsByCategory")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError;

  /**
   * This registers a connector class under an alias and returns a boolean rather than throwing for
   * every failure.
   */
  @POST
  @Produces({MediaType.APPLICATION_JSON})
  @Path("plugins")
  public boolean initConnector(@QueryParam("alias") String alias, @QueryParam("class_name") String className) throws RESTError;

  /**
   * With dry_run true, the returned list shows what would be closed. When dry_run is omitted, it
   * is false, so the close really happens.
   */
  @DELETE
  @Produces({MediaType.APPLICATION_JSON})
  @Path("plugins")
  List<String> close(@QueryParam("connector") String connectorType, @QueryParam("collection") String collection,
                     @QueryParam("dry_run") boolean dryRun) throws RESTError;

  /**
   * Get the Spec of how to build a data source with the given type
   *
   * @param type - the type of the data source
   * @return A Set of the Spec names
   * @throws RESTError
   */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("plugins/{connector}")
    public Set<String> getConnectorSpecs0(@PathParam("connector") String type) throws RESTError;

  /**
   * The names returned here are the keys that the single-type lookup below accepts as {type}.
   */
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("plugins/{connector}/types")
  public Set<String> getConnectorSchemaTypes(@PathParam("connector") String connectorType) throws RESTError;

  @GET
  @Produces({MediaType.APPLICATION_JSON})
  @Path("plugins/{connector}/types/{type}")
  public ObjectType getConnectorSchemaType(@PathParam("connector") String connectorType, @PathParam("type") String type) throws RESTError;

  /**
   * close is a primitive query parameter, so leaving it out sends false.
   */
  @PUT
  @Path("plugins/{connector}")
  void setClosing(@PathParam("connector") String connectorTypeId, @QueryParam("collection") String collection, @QueryParam("close") boolean close) throws RESTError;

  /**
   * This overloads reset by arity; the two overloads map to different paths and return types.
   */
  @PUT
  @Path("plugins/{connector}/state")
  @Produces({MediaType.APPLICATION_JSON})
  Map<String, Object> reset(@PathParam("connector") String connectorTypeId, @QueryParam("collection") String collection) throws RESTError;
  /* Job operations - these are scoped to the dataSourceId */

  /**
   * Starts running a data source
   *
   * @param dataSourceId - the id of the data source to run
   * @return the Job Status for the just-launched data source
   * @throws RESTError
   */
  @POST
  @Path("jobs/{id}")
  @Produces({MediaType.APPLICATION_JSON})
    public JobStatus startJob(@PathParam("id") String dataSourceId) throws RESTError;

  /**
   * Gets the Job Status objects of all running data sources, grouped by connector type
   *
   * @param connector_type
   * @return A List of all of the Job Status objects
   * @throws RESTError
   */
  @GET
  @Path("jobs")
  @Produces({MediaType.APPLICATION_JSON})
    public List<JobStatus> listJobs(@QueryParam("connector") String connector_type) throws RESTError;

  /**
   * Gets the job status of a running data source
   *
   * @param dataSourceId - the data source to get the job status of
   * @return the job status object
   * @throws RESTError
   */
  @GET
  @Path("jobs/{id}")
  @Produces({MediaType.APPLICATION_JSON})
    public JobStatus getJobStatus(@PathParam("id") String dataSourceId) throws RESTError;

  /**
   * Pipeline statistics are an untyped map keyed by the data source id in the path.
   */
  @GET
  @Path("jobs/{id}/pipeline")
  @Produces({MediaType.APPLICATION_JSON})
    Map<String, Object> getPipelineStats(@PathParam("id") String dataSourceId) throws RESTError;

  /**
   * Stops a data source's job from running
   *
   * @param dataSourceId - the data source to stop running
   * @return whether or not stopping was successful
   * @throws RESTError
   */
  @DELETE
  @Path("jobs/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public boolean stopJob(@PathParam("id") String dataSourceId, @QueryParam("abort") boolean shouldAbort,
                         @QueryParam("wait_time") long waitTimeMs) throws RESTError;

  /**
   * When a wait time is given, it applies per connector, so the total wait can grow with the
   * number of connectors affected. Omitted numeric parameters bind as 0.
   */
  @DELETE
  @Path("jobs")
  @Produces({MediaType.APPLICATION_JSON})
  List<com.ixsadex.connectors.Error> finishAllJobs(@QueryParam("connector") String connector_type, @QueryParam("collection") String collection,
                            @QueryParam("abort") boolean shouldAbort, @QueryParam("wait_time") long waitTimeMsPerCon) throws RESTError;

  /* Data Source CRUD operations - these are scoped to the dataSourceId */

  /**
   * Adds a data source for the given data source type
   *
   * @param dataSource - JSON Map of the data source configuration
   * @return the data source given (with an ID)
   * @throws RESTError
   */
  @POST
  @Path("datasources")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public DataSource addDataSource(DataSource dataSource) throws RESTError;

  /**
   * Get a data source based on its id
   *
   * @param dataSourceId - the id of the data source
   * @return a data source
   * @throws RESTError
   */
  @GET
  @Path("datasources/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public DataSource getDataSource(@PathParam("id") String dataSourceId) throws RESTError;

  /**
   * Get data source based on an optional collection
   *
   * @param collection - the name of the collection to restrict data sources to (optional)
   * @return A list of data sources
   * @throws RESTError
   */
  @GET
  @Path("datasources")
  @Produces({MediaType.APPLICATION_JSON})
  public List<DataSource> getDataSources(@QueryParam("collection") String collection) throws RESTError;

  /**
   * When force is omitted, it is false.
   */
  @DELETE
  @Path("datasources/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public void removeDataSource(@PathParam("id") String dataSourceId, @QueryParam("force") boolean force)
          throws RESTError;

  /**
   * This returns the ids it removed. collection scopes the removal, and force behaves as in the
   * single delete.
   */
  @DELETE
  @Path("datasources")
  @Produces({MediaType.APPLICATION_JSON})
  List<String> removeDataSources(@QueryParam("collection") String collection, @QueryParam("force") boolean force) throws RESTError;

  /**
   * The id comes from the path; the body carries the rest of the configuration. Validation
   * failures surface as DataSourceValidationException.
   */
  @PUT
  @Path("datasources/{id}")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public boolean updateDataSource(@PathParam("id") String id, DataSource dataSource)
          throws DataSourceValidationException, RESTError;

  /* Connector properties and output */

  /**
   * @param dataSourceId - the id of the data source
   * @throws UnsupportedOperationException if the data source does not support the optional operation
   * @throws RESTError
   */
  @DELETE
  @Path("datasources/{id}/output")
  public void deleteOutputData(@PathParam("id") String dataSourceId)
          throws UnsupportedOperationException, RESTError;

  /**
   * Get index status details (table statistics and item info)
   *
   * @param id - the id of the data source
   * @return a JSON Map listing the name, full size, data size and # of links/pages
   * @throws RESTError
   */
  @GET
  @Path("datasources/{id}/db")
  public Map<String, Object> getDb(@PathParam("id") String id)
      throws RESTError;

  /**
   * This drops the whole database for the data source; dropTable below removes only one table.
   */
  @DELETE
  @Path("datasources/{id}/db")
  public void dropDb(@PathParam("id") String id)
      throws RESTError;

  /**
   * table is taken as it appears in the path segment.
   */
  @GET
  @Path("datasources/{id}/db/{table}")
  public Map<String, Object> getTableStats(@PathParam("id") String id, @PathParam("table") String table)
      throws RESTError;

  /**
   * Drop an index from the database table for a given data source
   *
   * @param id    - the id of the data source
   * @param table - the table from the db
   * @throws RESTError
   */
  @DELETE
  @Path("datasources/{id}/db/{table}")
  public boolean dropTable(@PathParam("id") String id, @PathParam("table") String table)
      throws RESTError;

  /**
   * Get multiple items from the index (database table)
   *
   * @param id    - the id of the data source
   * @param table - the table from the db
   * @param start - where to get the items from the index (optional)
   * @param rows  - the number of items to return from 'start'
   * @return a Map containing the items and counts of the rows
   * @throws RESTError
   */
  @GET
  @Path("datasources/{id}/db/{table}/items")
  public Map<String, Object> getItems(@PathParam("id") String id, @PathParam("table") String table,
                                      @QueryParam("start") String start, @QueryParam("rows") int rows)
      throws RESTError;

  /**
   * Fetch an item from the database (crawl_items table)
   *
   * @param id     - the id of the data source
   * @param table  - the table from the db
   * @param itemId - the id of the item (based on the table)
   * @return the specific item requested
   */
  @GET
  @Path("datasources/{id}/db/{table}/items/{item}")
  Object getItem(@PathParam("id") String id, @PathParam("table") String table, @PathParam("item") String itemId) throws RESTError;

  /**
   * Delete data from the database (crawl_items table)
   *
   * @param id     - the id of the data source
   * @param table  - the table from the db
   * @param itemId - the key of the item in the index
   * @throws RESTError
   */
  @DELETE
  @Path("datasources/{id}/db/{table}/items/{item}")
  void deleteItem(@PathParam("id") String id, @PathParam("table") String table, @PathParam("item") String itemId)
      throws RESTError;

  /**
   * This validates without saving. Both flags default to false when absent, so by default unknown
   * properties are kept and access is not checked.
   */
  @PUT
  @Path("validation")
  @Consumes({MediaType.APPLICATION_JSON})
  @Produces({MediaType.APPLICATION_JSON})
  public DataSource validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                       @QueryParam("verify_access") boolean verifyAccess,
                                       DataSource dataSource) throws DataSourceValidationException, RESTError;

  /**
   * If cumulative is omitted, it binds as false.
   */
  @GET
  @Path("history/{id}")
  @Produces({MediaType.APPLICATION_JSON})
  public List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative, @PathParam("id") String id) throws RESTError;

  /**
   * This removes only history for the id; the data source itself is untouched.
   */
  @DELETE
  @Path("history/{id}")
  public void removeHistory(@PathParam("id") String id) throws RESTError;

  /**
   * Resources are scoped by connector, optionally narrowed by collection and data source id.
   */
  @GET
  @Path("plugins/{connector}/resources")
  @Produces({MediaType.APPLICATION_JSON})
  public List<Resource> listResources(@PathParam("connector") String connectorTypeId, @QueryParam("collection") String collection, @QueryParam("id") String dataSourceId) throws RESTError;

  /**
   * The body must be multipart/form-data, not JSON.
   */
  @POST
  @Path("plugins/{connector}/resources/{name}")
  @Consumes({MediaType.MULTIPART_FORM_DATA})
  public void uploadResource(@PathParam("connector") String connectorTypeId, @PathParam("name") String name, @QueryParam("collection") String collection, @QueryParam("id") String dataSourceId, FormDataMultiPart formData) throws RESTError;

  /**
   * The same scoping parameters as the upload must be passed to address the same resource.
   */
  @DELETE
  @Path("plugins/{connector}/resources/{name}")
  public void deleteResource(@PathParam("connector") String connectorTypeId, @PathParam("name") String name, @QueryParam("collection") String collection, @QueryParam("id") String dataSourceId) throws RESTError;

  /**
   * The caller receives an open stream and must close it.
   */
  @GET
  @Path("plugins/{connector}/resources/{name}")
  public InputStream openResource(@PathParam("connector") String connectorTypeId, @PathParam("name") String name,
                                  @QueryParam("collection") String collection, @QueryParam("id") String dataSourceId) throws RESTError;

  /**
   * The username is a query parameter; the collection is part of the path.
   */
  @GET
  @Path("security_filter/{collection}")
  @Produces({MediaType.APPLICATION_JSON})
  public SecurityFilter buildSecurityFilter(@PathParam("collection") String collectionName,
                                                   @QueryParam("username") String username) throws RESTError;

  /**
   * This returns counts as longs keyed by name.
   */
  @GET
  @Path("usage")
  @Produces({MediaType.APPLICATION_JSON})
  public Map<String,Long> getUsageNumbers() throws RESTError;
}
