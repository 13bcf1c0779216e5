/*
 * Exposes a JAX-RS service that stores aggregation definitions and runs signal aggregation jobs,
 * either as local AggregatorWorker threads or as jobs submitted to Spark. Both run paths share
 * state held in AggregatorService: the active worker map, the Spark future map, the per-collection
 * cursorMark flags and the status map keyed by "collection:id". Run requests resolve the time,
 * rows and sync parameters the same way and probe the Solr version before a job starts. Job ids
 * are written to a job store that only exists after init runs; until then they queue in the
 * service under its lock.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.common.AggregatorConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.aggregation.AggregationStore;
import com.ixsadex.apollo.service.aggregation.AggregatorErrors;
import com.ixsadex.apollo.service.aggregation.AggregatorFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.service.aggregation.AggregatorService;
import com.ixsadex.apollo.service.aggregation.AggregatorWorker;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResource;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.ixsadex.spark.SparkClient;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkJobConfig;
import com.ixsadex.spark.SparkJobFactory;
import com.ixsadex.spark.SparkNotAvailableException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.util.DateUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.REQUEST_TIMEOUT;

/**
 * Defines stored aggregations and runs signal aggregation jobs, either with local workers
 * or as Spark jobs.
 */
@ServiceName("aggregator")
@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SignalAggregatorResource extends AbstractResource implements SignalAggregatorClientResource, StatefulResource {
  /**
   * Class-wide logger for cursorMark probing, parameter fallbacks and job failures.
   */
  private static final Logger LOG = LoggerFactory.getLogger(SignalAggregatorResource.class);

  public static final int MAXIMUM_POOL_SIZE = 10;
  public static final int POOL_QUEUE_SIZE = 2;

  /**
   * Name of the key under which the resolved reference time is reported in job status maps.
   */
  public static final String NOW_KEY = "NOW";

  private final SparkJobFactory sparkJobFactory;

  /**
   * Both fields are set in init, so jobStore stays null from construction until the service is
   * ready and calls made earlier must queue instead.
   */
  private String jobStoreURI;
  private ItemStore<String> jobStore = null;

  /**
   * Solr range syntax: from 30 days before now, rounded down to the day, inclusive, up to now,
   * exclusive. This field is static, so the constructor's override applies to every instance and
   * to normalizeAggregationType.
   */
  private static String defaultRange = "[NOW-30DAYS/DAY TO NOW}";
  /**
   * Grouping fields used when an aggregation names none; retrieveFields hands out this same list
   * instance rather than a copy.
   */
  private static final List<String> defaultFields = new ArrayList<>(Arrays.asList("doc_id_s", "query_s", "filters_s"));
  /**
   * Row count used when the rows query parameter is absent or not an integer.
   */
  private static final int DEFAULT_ROWS = 10000;

  private ConfigurationComponent config;
  private final ObjectMapper mapper;

  private AggregationStore store;
  private final UsageMetricRegistry usageMetricRegistry;
  private final SearchClusterComponent searchClusterComponent;
  private final AggregatorFactory aggregatorFactory;
  private final SparkClient sparkClient;
  private final Injector injector;

  private final IndexPipelineResource pipelineResource;
  private final ServiceInstanceFactory serviceFactory;
  private final HistoryStore history;
  private final AggregatorService aggregatorService;

  /**
   * MetricRegistry.name joins its parts with dots, so NUM_RUNS is "aggregator.numRuns.rate"; the
   * other four names follow the same pattern.
   */
  public static final String NUM_RUNS = MetricRegistry.name("aggregator", "numRuns", "rate");
  public static final String TIMER = MetricRegistry.name("aggregator", "timer", "rate");
  public static final String TIMER_COUNTER = MetricRegistry.name("aggregator", "timerCounter", "rate");
  public static final String PROCESSED = MetricRegistry.name("aggregator", "processed", "rate");
  public static final String AGGREGATED = MetricRegistry.name("aggregator", "aggregated", "rate");

  private final SchemaValidator schemaValidator;

  /**
   * Stores the injected collaborators and builds the schema validator from the shared mapper.
   * IndexPipelineResource is taken from the injector rather than the parameter list, and it is
   * only used by deleteJobOutput.
   */
  @Inject
  public SignalAggregatorResource(final ConfigurationComponent config,
                                  final HistoryStore history,
                                  final SearchClusterComponent searchClusterComponent,
                                  final AggregationStore store,
                                  final ServiceInstanceFactory serviceFactory,
                                  final ObjectMapper mapper,
                                  final UsageMetricRegistry usageMetricRegistry,
                                  final AggregatorFactory aggregatorFactory,
                                  final SparkJobFactory jobFactory,
                                  final SparkClient sparkClient,
                                  final Injector injector,
                                  final AggregatorService aggregatorService) throws Exception {
    super(serviceFactory);
    this.mapper = mapper;
    this.usageMetricRegistry = usageMetricRegistry;
    this.config = config;
    this.store = store;
    this.searchClusterComponent = searchClusterComponent;
    this.aggregatorFactory = aggregatorFactory;
    this.sparkClient = sparkClient;

    // The configured "range" value replaces the static default; getString falls back to the
    // current default, so a missing setting leaves it unchanged.
    String range = config.getString("range", defaultRange);
    if (range != null) {
      defaultRange = range;
    }

    this.sparkJobFactory = jobFactory;
    this.injector = injector;

    this.serviceFactory = serviceFactory;

    this.history = history;
    this.pipelineResource = injector.getInstance(IndexPipelineResource.class);
    this.aggregatorService = aggregatorService;

    schemaValidator = new SchemaValidator(mapper);
  }

  /**
   * Runs once the service is ready: it opens the "aggregator" job store, records this resource's
   * URI as the value written for each job, and then replays the id and command pairs that
   * saveOrQueueJob and deleteOrQueueJob queued while jobStore was still null.
   */
  @WhenReady
  public void init(final AggregationStore store,
                   final StatefulJobStoreFactory jobStoreFactory) throws Exception {
    jobStore = jobStoreFactory.createJobStore("aggregator", false);
    jobStoreURI = serviceFactory.getUri(SignalAggregatorResource.class);

    // Holding the same lock the queueing methods take means no job can be queued between the final
    // poll and the point where jobStore is seen as non-null.
    aggregatorService.getQueueLock().lock();
    try {
      String[] jobAndCommand;
      // poll drains the queue in insertion order, so an add and a later delete for the same id are
      // applied in that order.
      while ((jobAndCommand = aggregatorService.getUnsavedJobs().poll()) != null) {
        String job = jobAndCommand[0];
        String command = jobAndCommand[1];
        // Only "delete", in any case, removes the id; every other command, including "add", stores
        // it with this resource's URI.
        if ("delete".equalsIgnoreCase(command)) {
          jobStore.deleteItem(job);
        } else {
          jobStore.putItem(job, jobStoreURI);
        }
      }
    } finally {
      aggregatorService.getQueueLock().unlock();
    }
  }

  public Map<String, AggregatorWorker> getActiveWorkers() {
    return aggregatorService.getActiveWorkers();
  }

  /**
   * Records in the service's cursorMark map whether Solr for this collection is version 4.7.0 or
   * later. A missing cluster or client, or any failure while reading system info, falls through to
   * the final warning and stores false, so after a call the collection always has an entry. It is
   * synchronized so that concurrent probes write one after another.
   */
  private synchronized void checkCursorMark(String collection) {
    // Let's model whether Solr supports cursorMark or not
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    if (sc != null) {
      SolrClient cli = searchClusterComponent.getSolrClient(sc);
      if (cli != null) {
        InfoAPI api = cli.getInfoAPI();
        try {
          InfoAPI.SystemInfo info = api.getSystemInfo();
          // For example, a spec version of 4.6.1 stores false, while 4.7.0 or 5.x stores true.
          if (info.version.isSolrVersionAtLeast(4, 7, 0)) {
            LOG.info("Solr version " + info.version.solrSpecVersion + ", using cursorMark for paging.");
            aggregatorService.getUseCursorMarks().put(collection, true);
          } else {
            aggregatorService.getUseCursorMarks().put(collection, false);
            LOG.warn("Solr version " + info.version.solrSpecVersion + " doesn't support cursorMark, falling back to pre-4.7 algorithm.");
          }
          // Returning here skips the fallback below, so a successful probe is not overwritten with
          // false.
          return;
        } catch (Exception e) {
          LOG.warn("Error retrieving Solr SystemInfo.", e);
        }
      }
    }
    LOG.warn("Unable to obtain Solr SystemInfo, falling back to pre-4.7 algorithm.");
    aggregatorService.getUseCursorMarks().put(collection, false);
  }

  /**
   * Turns null or empty signal types into an immutable empty list, so later code can iterate
   * without a null check.
   */
  private static List<String> retrieveTypes(List<String> types) {
    if (types == null || types.isEmpty()) {
      return Collections.emptyList();
    }
    return types;
  }

  /**
   * Null or empty grouping fields become the shared default list of doc_id_s, query_s and
   * filters_s.
   */
  private static List<String> retrieveFields(List<String> fields) {
    if (fields == null || fields.isEmpty()) {
      return defaultFields;
    }
    return fields;
  }

  /**
   * Builds one status map for every running job, taking local workers first and then Spark
   * futures, both keyed by "collection:id". If both kinds use the same key, the Spark entry
   * overwrites the local one. The combined map is written into the shared status map under
   * "active_workers", and the whole status map is returned under this service's URI.
   */
  @Override
  @GET
  @Stateful(collectAll = true)
  @Timed
  public Map<String, Map<String, Map<String, Object>>> getWorkerStatus() throws RESTError {
    Map<String, Object> workers = new HashMap<>();

    // local workers
    for (Map.Entry<String, AggregatorWorker> e : aggregatorService.getActiveWorkers().entrySet()) {
      workers.put(e.getKey(), e.getValue().getStatus());
    }

    // Spark jobs
    for (Map.Entry<String, SparkClient.SparkResponse<?>> entry : aggregatorService.getSparkJobs().entrySet()) {
      workers.put(entry.getKey(), entry.getValue().getStatus());
    }

    // This mutates the shared status map, so later reads of any job's status through getJobStatus
    // see the same object with this entry included.
    aggregatorService.getStatus().put("active_workers", workers);

    Map<String, Map<String, Map<String, Object>>> resp = new HashMap<>();
    resp.put(serviceFactory.getUri(SignalAggregatorResource.class), aggregatorService.getStatus());
    return resp;
  }

  /**
   * Adds local worker statuses to the base resource's extra properties; Spark jobs are not
   * included here, unlike in getWorkerStatus.
   */
  @Override
  protected Map<String, Object> addAdditionalProperties() {
    Map<String, Object> workers = new HashMap<>();
    for (Map.Entry<String, AggregatorWorker> e : aggregatorService.getActiveWorkers().entrySet()) {
      workers.put(e.getKey(), e.getValue().getStatus());
    }
    return Collections.singletonMap("active_workers", workers);
  }

  /**
   * Interrupts every local worker. Any exception from one interrupt is ignored so the loop still
   * reaches the rest. Spark jobs are not touched.
   */
  @Override
  @DELETE
  @Path("jobs")
  @Stateful(collectAll = true)
  @Timed
  public void stopAllJobs() throws RESTError {
    for (AggregatorWorker w : aggregatorService.getActiveWorkers().values()) {
      try {
        w.interrupt();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Groups the aggregation ids of running local workers by input collection; for example, two
   * workers on "logs" and one on "shop" give {logs=[a, b], shop=[c]}.
   */
  @Override
  @GET
  @Path("jobs")
  @Stateful(collectAll = true)
  @Timed
  public JobList listAllJobs() throws RESTError, URISyntaxException {
    Map<String, List<String>> res = new HashMap<>();
    for (AggregatorWorker w : aggregatorService.getActiveWorkers().values()) {
      List<String> lst = res.get(w.getInputCollection());
      if (lst == null) {
        lst = new ArrayList<>();
        res.put(w.getInputCollection(), lst);
      }
      lst.add(w.getAggregation().id);
    }
    return new JobList(res);
  }

  /**
   * Returns ids of local workers reading from the given collection only; a collection with nothing
   * running gives an empty list.
   */
  @Override
  @GET
  @Path("jobs/{collection}")
  @Stateful(collectAll = true)
  @Timed
  public List<String> listJobs(@PathParam("collection") String collection) throws RESTError {
    List<String> res = new ArrayList<>();
    for (AggregatorWorker w : aggregatorService.getActiveWorkers().values()) {
      if (collection.equals(w.getInputCollection())) {
        res.add(w.getAggregation().id);
      }
    }
    return res;
  }

  /**
   * Interrupts only those local workers whose input collection matches, ignoring any exception
   * from a single interrupt.
   */
  @Override
  @DELETE
  @Path("jobs/{collection}")
  @Stateful(collectAll = true)
  @Timed
  public void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError {
    for (AggregatorWorker w : aggregatorService.getActiveWorkers().values()) {
      if (collection.equals(w.getInputCollection())) {
        try {
          w.interrupt();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Runs an aggregation sent in the request body without storing it. Any "id" in the body is
   * dropped first, so the local path gets a fresh UUID from normalizeAggregationType. With
   * spark=true the body goes to execInSpark. Otherwise it is parsed as an AggregationType, checked
   * against the generated schema when one exists, and run through execInternal. Parse failures
   * become 400 JsonParse errors.
   */
  @Override
  @POST
  @Path("jobs/{collection}")
  @Timed
  public AggregationStatus execUndefinedAggregation(@PathParam("collection") String collectionId,
                                                    @QueryParam("time") String p_time,
                                                    @QueryParam("rows") String p_rows,
                                                    @QueryParam("sync") String p_sync,
                                                    @QueryParam("spark") String p_spark,
                                                    ObjectNode aggregationTypeJSON,
                                                    @Context UriInfo uriInfo) throws RESTError {
    if (aggregationTypeJSON.has("id")) {
      aggregationTypeJSON.remove("id");
    }

    boolean spark = getBoolean(p_spark);
    if (spark) {
      // A body without a "type" field is read as a plain aggregation definition and wrapped into
      // an AggregatorJobConfig. A body that has "type" is passed to the Spark job factory
      // unchanged.
      if (isAggregationType(aggregationTypeJSON)) {
        try {
          Map<String, Object> aggregationType = mapper.readValue(aggregationTypeJSON, Map.class);
          AggregatorJobConfig aggregatorJobConfig = AggregatorJobConfig.fromAggregationType(aggregationType);
          // The body is replaced by the job config's JSON tree, so everything after this sees the
          // wrapped form rather than the raw definition.
          aggregationTypeJSON = mapper.valueToTree(aggregatorJobConfig);
        } catch(IOException e) {
          LOG.error("Error converting input arguments to an AggregateType. Value was: '" + aggregationTypeJSON + "'", e);
          throw new RESTError(BAD_REQUEST, Errors.JsonParse, "Could not parse input data as aggregation definition. Perhaps you forgot to specify a 'type' field? (error was: '" + e.getMessage() + "')");
        }
      }
      return execInSpark(aggregationTypeJSON, collectionId, p_time, p_rows, p_sync, uriInfo);
    } else {
      try {
        final AggregationType aggregationType = mapper.readValue(aggregationTypeJSON, AggregationType.class);
        // aggregationsSchema derives the schema from AggregationType on each call, so a non-null
        // schema means validation always runs before execInternal.
        ObjectType schema = aggregationsSchema();
        if (schema != null) {
          ValidationResult validation = schemaValidator.validate(aggregationType, schema);
          if (validation.isValid()){
            return toAggregationStatus(execInternal(aggregationType, collectionId, p_time, p_rows, p_sync, uriInfo));
          } else {
            throw new RESTValidationError(validation.getErrors());
          }
        }
        // Reached only when no schema could be generated; the aggregation then runs without
        // validation.
        return toAggregationStatus(execInternal(aggregationType, collectionId, p_time, p_rows, p_sync, uriInfo));
      } catch (IOException e) {
        LOG.error("Error parsing input data as AggregateType:", e);
        throw new RESTError(BAD_REQUEST, Errors.JsonParse, "Could not parse input data as an aggregation definition (error was: '" + e.getMessage() + "')");
      }
    }
  }

  /**
   * Rebuilds a worker's status map as an AggregationStatus: the ten known keys go into constructor
   * arguments, and every other entry is copied as an additional property. The casts assume the
   * worker stores NOW and aggregation_time as Long values and the aggregation as an
   * AggregationType.
   */
  private AggregationStatus toAggregationStatus(Map<String, Object> map) {
    Set<String> keys = Sets.newHashSet("state", "jobId", "aggregation", "output_collection", "NOW", "NOW_date", "aggregation_time", "aggregation_time_date", "collection", "compound_id");
    AggregationStatus aggregationStatus = new AggregationStatus((String)map.get("state"), (String)map.get("jobId"), (AggregationType)map.get("aggregation"),
      (String)map.get("output_collection"), (Long)map.get("NOW"), (String)map.get("NOW_date"), (Long)map.get("aggregation_time"),
      (String)map.get("aggregation_time_date"), (String)map.get("collection"), (String)map.get("compound_id"));
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      if (keys.contains(entry.getKey()) == false) {
        aggregationStatus.addAdditionalProperty(entry.getKey(), entry.getValue());
      }
    }
    return aggregationStatus;
  }

  /**
   * Converts an AggregationStatus into a plain map by going through a Jackson tree, so the shared
   * status map holds the same form for Spark jobs as for local workers; a conversion failure logs
   * and stores an empty map.
   */
  private Map<String, Object> toMap(AggregationStatus aggStatus) {
    ObjectNode node = mapper.valueToTree(aggStatus);
    try {
      return mapper.readValue(node, Map.class);
    } catch (IOException e) {
      LOG.error("Error converting AggregationStatus to Map: ", e);
      return Collections.emptyMap();
    }
  }

  /**
   * True when the JSON has no "type" field, which the Spark path reads as a bare aggregation
   * definition that still needs wrapping.
   */
  private boolean isAggregationType(ObjectNode configuration) {
    return !configuration.has("type");
  }

  /**
   * Runs a stored aggregation by id against the given collection. The Spark path wraps it in an
   * AggregatorJobConfig carrying the collection and the resolved row count. The local path passes
   * the stored object to execInternal, which normalizes it in place. An unknown id gives 404.
   */
  @Override
  @POST
  @Path("jobs/{collection}/{id}")
  @Stateful(param="id")
  @Timed
  public AggregationStatus execDefinedAggregation(@PathParam("collection") String collectionId,
                                                  @PathParam("id") String id,
                                                  @QueryParam("time") String p_time,
                                                  @QueryParam("rows") String p_rows,
                                                  @QueryParam("sync") String p_sync,
                                                  @QueryParam("spark") String p_spark,
                                                  @Context UriInfo uriInfo) throws RESTError {
    ItemReadStore.ItemAndVersion<AggregationType> a = store.getItem(id);
    if (a.isPresent()) {
      boolean spark = getBoolean(p_spark);
      if (spark) {
        ObjectNode aggregationTypeJSON = mapper.valueToTree(new AggregatorJobConfig(a.get(), collectionId, getInitialRows(p_rows), null));
        return execInSpark(aggregationTypeJSON, collectionId, p_time, p_rows, p_sync, uriInfo);
      } else {
        return toAggregationStatus(execInternal(a.get(), collectionId, p_time, p_rows, p_sync, uriInfo));
      }
    } else {
      throw new RESTError(NOT_FOUND, AggregatorErrors.InvalidParameters, "aggregation id=" + id + " not found");
    }
  }

  /**
   * Records a job id in the job store, or queues an "add" for init to replay if the store is not
   * open yet. The null check is repeated under the lock because init may open the store and drain
   * the queue between the first check and acquiring the lock.
   */
  private void saveOrQueueJob(String id) {
    if (jobStore != null) {
      jobStore.putItem(id, jobStoreURI);
    } else {
      aggregatorService.getQueueLock().lock();
      try {
        if (jobStore != null) {
          jobStore.putItem(id, jobStoreURI);
        } else {
          aggregatorService.getUnsavedJobs().add(new String[]{id, "add"});
        }
      } finally {
        aggregatorService.getQueueLock().unlock();
      }
    }
  }

  /**
   * Counterpart of saveOrQueueJob for removal; before init, a "delete" command is queued so that
   * init removes the id in order with earlier adds.
   */
  private void deleteOrQueueJob(String id) {
    if (jobStore != null) {
      jobStore.deleteItem(id);
    } else {
      aggregatorService.getQueueLock().lock();
      try {
        if (jobStore != null) {
          jobStore.putItem(id, jobStoreURI);
        } else {
          aggregatorService.getUnsavedJobs().add(new String[]{id, "delete"});
        }
      } finally {
        aggregatorService.getQueueLock().unlock();
      }
    }
  }

  /**
   * Submits the config as a Spark job and returns a status snapshot. It copies query parameters
   * into the config, sets rows, input collection, NOW, aggregation time and the cursorMark flag,
   * then builds and submits the job. The future is tracked in the shared Spark map until it
   * completes. With sync=true, or when the job is already done, it waits up to five minutes for
   * the result; otherwise it returns at once with state "starting" or "running".
   */
  private AggregationStatus execInSpark(ObjectNode config, 
                                        String collectionId,
                                        String p_time,
                                        String p_rows,
                                        String p_sync,
                                        UriInfo uriInfo) throws RESTError {
    // Every query parameter, including time, rows, sync and spark, is copied first, so the puts
    // below overwrite the string values; for example ?rows=500 ends up as the integer 500, not the
    // string "500".
    addQueryParameters(config, uriInfo);

    long aggregationTime = System.currentTimeMillis();
    long now = getNow(p_time, aggregationTime);
    boolean sync = getBoolean(p_sync);
    int initialRows = getInitialRows(p_rows);

    config.put("rows", initialRows);
    config.put("inputCollection", collectionId);
    config.put("NOW", now);
    config.put("aggregationTime", aggregationTime);

    // let's test if Solr supports cursorMark, if not - we'll have to resort to
    // more primitive pair-wise comparison of unique values
    checkCursorMark(collectionId);
    // Unlike execInternal, this path probes Solr on every run, so the flag reflects the current
    // Solr version each time.
    config.put("useCursorMark", aggregatorService.getUseCursorMarks().get(collectionId));

    final SparkJob job;
    try {
      // The factory rejects configs it cannot turn into a job with IllegalArgumentException, which
      // is reported as a 400 parse error.
      job = sparkJobFactory.buildSparkJob(config);
    } catch (IllegalArgumentException e) {
      throw new RESTError(BAD_REQUEST, Errors.JsonParse, e.getMessage());
    }
    final SparkClient.SparkResponse<Object> objectFuture;
    try {
      objectFuture = sparkClient.submitJob(job);
      final String key = getKey(collectionId, job.getId());
      aggregatorService.getSparkJobs().put(key, objectFuture);
      // The listener runs on whichever thread completes the future and drops the entry, so
      // getWorkerStatus lists a Spark job only while it is still pending.
      objectFuture.addListener(new Runnable() {
        public void run() {
          aggregatorService.getSparkJobs().remove(key);
        }
      }, MoreExecutors.sameThreadExecutor());
    } catch (SparkNotAvailableException e) {
      LOG.error("Attempting to run a Spark job but no Spark master is available (message: " + e.getMessage() + ")");
      throw new RESTError(BAD_REQUEST, Errors.General, "Spark is not running in this cluster. Ensure that a spark master and spark worker are running (using bin/spark-master and bin/spark-worker, for example).");
    }

    Object result = null;
    // Checking isDone also lets a job that finished at once report its stats without the caller
    // asking for sync.
    if (sync || objectFuture.isDone()) {
      try {
        result = objectFuture.get(5, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        LOG.error("Interrupted while waiting for aggregation:", e);
        throw new RESTError(INTERNAL_SERVER_ERROR, AggregatorErrors.Unknown, "Interrupted while waiting for the job to complete");
      } catch (ExecutionException e) {
        LOG.error("Error during aggregation:", e);
        throw new RESTError(INTERNAL_SERVER_ERROR, AggregatorErrors.Unknown, "Error while running aggregation: " + e.getMessage());
      } catch (TimeoutException e) {
        // the job itself is not cancelled here
        throw new RESTError(REQUEST_TIMEOUT, AggregatorErrors.Unknown, "Timeout while waiting for aggregation to complete");
      }
    }

    // The snapshot is stored under the same "collection:jobId" key used in the Spark map, so
    // getJobStatus can find it after the future is removed.
    AggregationStatus aggStatus = getAggregationStatus(collectionId, aggregationTime, now, job, objectFuture, result);
    aggregatorService.getStatus().put(getKey(collectionId, job.getId()), toMap(aggStatus));
    return aggStatus;
  }

  /**
   * Assembles the status for a Spark job. The aggregation type, output collection and signal types
   * are only known when the job config is an AggregatorJobConfig; otherwise they are null or
   * absent. The result, when present, appears both as "stats" and inside "signals".
   */
  private AggregationStatus getAggregationStatus(String collectionId, long aggregationTime, long now, SparkJob job,
                                                 SparkClient.SparkResponse<Object> objectFuture, Object result) {
    AggregationType aggType = null;

    SparkJobConfig confObj = job.getJobConfig();
    if (confObj instanceof AggregatorJobConfig) {
      aggType = ((AggregatorJobConfig)confObj).getAggregationType();
    }

    // create a status snapshot - note that the reported state may be not entirely accurate
    String state = getState(objectFuture);
    // NOW and the aggregation time appear both as epoch milliseconds and as Solr-formatted date
    // strings; compound_id uses the config's id, while jobId comes from the job.
    AggregationStatus aggStatus = new AggregationStatus(state, job.getId(), aggType,
      aggType == null ? null : aggType.outputCollection, now, formatDate(new Date(now)), aggregationTime,
      formatDate(new Date(aggregationTime)), collectionId, getKey(collectionId, confObj.getId()));

    // The raw Spark status is kept alongside the derived state, so callers can see detail that
    // getState reduces to one word.
    aggStatus.addAdditionalProperty("status", objectFuture.getStatus());

    Map<String, Object> sigMap = new HashMap<>();
    if (confObj instanceof AggregatorJobConfig) {
      sigMap.put("types", ((AggregatorJobConfig)confObj).getAggregationType().signalTypes);
    }
    if (result != null) {
      aggStatus.addAdditionalProperty("stats", result);
      sigMap.put("stats", result);
    }

    aggStatus.addAdditionalProperty("signals", sigMap);
    return aggStatus;
  }

  /**
   * Formats a date in Solr's UTC form through DateUtil, such as 2000-01-01T00:00:00Z for that
   * midnight; if formatting fails it logs and returns null, so status date fields can be null.
   */
  private String formatDate(Date date) {
    StringBuilder sb = new StringBuilder();
    try {
      DateUtil.formatDate(date, null, sb);
    } catch (IOException e) {
      LOG.warn("problem parsing date " + date + ": " + e.toString());
      return null;
    }
    return sb.toString();
  }

  /**
   * Only a case-insensitive "true" gives true; null, "yes" or "1" all give false.
   */
  private boolean getBoolean(String p_sync) {
    boolean sync = false;
    if (p_sync != null && p_sync.equalsIgnoreCase("true")) {
      sync = true;
    }
    return sync;
  }

  /**
   * Resolves the reference time NOW: by default the request time, or the parsed time parameter. An
   * unparseable value is logged and ignored, so "2015-01-01T00:00:00Z" overrides NOW while
   * "yesterday" falls back to the request time.
   */
  private long getNow(String p_time, long aggregationTime) {
    long now = aggregationTime;
    if (p_time != null) {
      try {
        // parse into a date and then get long
        Date d = DateUtil.parseDate(p_time);
        now = d.getTime();
      } catch (Exception e) {
        LOG.warn("Invalid 'time' parameter, using NOW", e);
      }
    }
    return now;
  }

  /**
   * Copies request query parameters into the job config: a parameter with one value becomes a
   * string field, one with several becomes a JSON array, and one with no values is skipped; for
   * example ?f=a&f=b gives "f": ["a", "b"].
   */
  private void addQueryParameters(ObjectNode config, UriInfo uriInfo) {
    for (Map.Entry<String, List<String>> entry : uriInfo.getQueryParameters().entrySet()) {
      if (entry.getValue() == null || entry.getValue().isEmpty()) {
        continue;
      } else if (entry.getValue().size() == 1) {
        config.put(entry.getKey(), entry.getValue().get(0));
      } else {
        ArrayNode arrayNode = config.arrayNode();
        for(String v : entry.getValue()) {
          arrayNode.add(v);
        }
        config.put(entry.getKey(), arrayNode);
      }
    }
  }

  /**
   * Reduces a Spark future to one word. Cancellation is checked before isDone because a cancelled
   * future also reports done, and a pending job with an empty status map is taken to be not yet
   * started.
   */
  private String getState(SparkClient.SparkResponse<Object> objectFuture) {
    String state;
    if (objectFuture.isCancelled()) {
      state = "interrupted";
    } else if (objectFuture.isDone()) {
      state = "finished";
    } else if (objectFuture.getStatus().isEmpty()) {
      state = "starting";
    } else {
      state = "running";
    }
    return state;
  }

  /**
   * Runs an aggregation in a local AggregatorWorker. It normalizes the definition in place,
   * records the id in the job store, ensures the cursorMark flag is known, and rejects a second
   * run of the same id on the same collection. Then it either runs the worker on the calling
   * thread (sync) or hands it to the shared thread pool. The returned map is the worker's status
   * after the run for sync, or the live status for async.
   */
  private Map<String, Object> execInternal(final AggregationType aggregationType, 
                                           String collectionId,
                                           String p_time,
                                           String p_rows,
                                           String p_sync,
                                           UriInfo uriInfo) throws RESTError {
    Map<String, Object> status = null;

    // Fills defaults before anything reads the definition, and assigns an id when none is set, so
    // the id saved below and the worker key are never null.
    normalizeAggregationType(aggregationType);

    long aggregationTime = System.currentTimeMillis();
    long now = getNow(p_time, aggregationTime);
    boolean sync = getBoolean(p_sync);
    int initialRows = getInitialRows(p_rows);

    // The id is stored before the duplicate check below, so a rejected second run still leaves the
    // id recorded.
    saveOrQueueJob(aggregationType.id);

    // let's test if Solr supports cursorMark, if not - we'll have to resort to
    // pair-wise comparison of unique values
    if (!aggregatorService.getUseCursorMarks().containsKey(collectionId)) {
      checkCursorMark(collectionId);
    }
    // checkCursorMark always leaves an entry, so the unboxing here finds a value; this path probes
    // a collection only once and then reuses the cached answer.
    boolean useCursorMark = aggregatorService.getUseCursorMarks().get(collectionId);

    AggregatorWorker worker = new AggregatorWorker(injector, config, history, searchClusterComponent, aggregatorService.getActiveWorkers(),
      aggregationType, collectionId, now, aggregationTime, initialRows, usageMetricRegistry, useCursorMark, sync);

    // The key is "collection:id", so the same aggregation may run at the same time on different
    // collections but not twice on one.
    if (aggregatorService.getActiveWorkers().containsKey(getKey(collectionId, aggregationType.id))) {
      throw new RESTError(BAD_REQUEST, AggregatorErrors.InvalidParameters, "Already running: " + worker.getStatus());
    }

    status = worker.getStatus();
    aggregatorService.getStatus().put(getKey(collectionId, aggregationType.id), status);

    // For sync runs the worker is registered before run so that it shows in listings and can be
    // interrupted while it blocks this request thread.
    if (sync) {
      aggregatorService.getActiveWorkers().put(getKey(collectionId, aggregationType.id), worker);
      worker.run();
    } else {
      try {
        // Registration follows execute, so a pool that rejects the task leaves no entry behind and
        // the caller gets a 400 listing the workers already running.
        aggregatorService.getThreadPool().execute(worker);
        aggregatorService.getActiveWorkers().put(getKey(collectionId, aggregationType.id), worker);
      } catch (RejectedExecutionException re) {
        throw new RESTError(BAD_REQUEST, AggregatorErrors.InvalidParameters, "Already running max number of workers: " + aggregatorService.getActiveWorkers().keySet());
      }
    }
    return worker.getStatus();
  }

  /**
   * Parses the rows parameter as an int; a missing or non-numeric value, such as "ten", gives
   * 10000 and the latter logs a warning.
   */
  private int getInitialRows(String p_rows) {
    int initialRows = DEFAULT_ROWS;
    if (p_rows != null) {
      try {
        initialRows = Integer.parseInt(p_rows);
      } catch (Exception e) {
        LOG.warn("Invalid 'rows' parameter, using " + DEFAULT_ROWS, e);
      }
    }
    return initialRows;
  }

  /**
   * Fills defaults in place: empty signal types, the configured time range, the query "*:*", the
   * default grouping fields and a random UUID id when none is set. Values that are already set are
   * kept.
   */
  public static void normalizeAggregationType(AggregationType aggregationType) {
    aggregationType.signalTypes = retrieveTypes(aggregationType.signalTypes);
    if (aggregationType.timeRange == null) {
      aggregationType.timeRange = defaultRange;
    }
    if (aggregationType.selectQuery == null) {
      aggregationType.selectQuery = "*:*";
    }
    aggregationType.groupingFields = retrieveFields(aggregationType.groupingFields);
    if (aggregationType.id == null) {
      aggregationType.id = UUID.randomUUID().toString();
    }
  }

  /**
   * Returns the shared status map entry for "collection:id", or null when no job has been run
   * under that key since startup.
   */
  @Override
  @GET
  @Path("jobs/{collection}/{id}")
  @Stateful(param="id")
  @Timed
  public Map<String, Object> getJobStatus(@PathParam("collection") String collectionId,
                                          @PathParam("id") String id) throws RESTError {
    Map<String, Object> s = aggregatorService.getStatus().get(getKey(collectionId, id));
    if (s == null) {
      return null;
    }
    return s;
  }

  /**
   * Builds the key used by every shared map in this class; collection "shop" and id "42" give
   * "shop:42".
   */
  public String getKey(String collectionId, String id) {
    return collectionId + ":" + id;
  }

  /**
   * Interrupts only a local worker; an id with no running worker, or one running in Spark, is
   * silently ignored.
   */
  @Override
  @DELETE
  @Path("jobs/{collection}/{id}")
  @Stateful(param="id")
  @Timed
  public void stopJob(@PathParam("collection") String collectionId,
                      @PathParam("id") String id) throws RESTError {
    AggregatorWorker w = aggregatorService.getActiveWorkers().get(getKey(collectionId, id));
    if (w != null) {
      w.interrupt();
    }
  }

  /**
   * Stores a new aggregation definition after validating it against the schema generated from
   * AggregationType; a definition without an id is given a random UUID.
   */
  @Override
  @POST
  @Path("aggregations")
  @Timed
  public void postAggregation(final AggregationType a) throws RESTError {
    ObjectType schema = aggregationsSchema();
    if (schema != null) {
      ValidationResult validation = schemaValidator.validate(a, schema);
      if (validation.isValid()){
        postAggregationsInternal(a);
      } else {
        throw new RESTValidationError(validation.getErrors());
      }
    } else {
      postAggregationsInternal(a);
    }
  }

  private void postAggregationsInternal(AggregationType a) {
    if (a.id == null) {
      a.id = UUID.randomUUID().toString();
    }
    store.putItem(a.id, a);
  }

  @Override
  @GET
  @Path("aggregations")
  @Timed
  public List<String> listAggregations() throws RESTError {
    // Returns the ids of stored definitions, not the definitions themselves.
    return store.listItems();
  }

  @Override
  @GET
  @Path("aggregations/{id}")
  @Timed
  public AggregationType getAggregation(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<AggregationType> a = store.getItem(id);
    if (a.isPresent()) {
      return a.get();
    } else {
      throw new RESTError(NOT_FOUND, AggregatorErrors.InvalidParameters, "aggregation id=" + id + " not found");
    }
  }

  @Override
  @DELETE
  @Path("aggregations/{id}")
  @Timed
  public void deleteAggregation(@PathParam("id") String id) throws RESTError {
    // Deletes only the stored definition; running jobs and indexed output are left as they are.
    store.deleteItem(id);
  }

  /**
   * Replaces the definition stored under the path id after schema validation;
   * updateAggregationInternal forces the body's id to the path id, so the two cannot disagree.
   */
  @Override
  @PUT
  @Path("aggregations/{id}")
  @Timed
  public void updateAggregation(@PathParam("id") String id, AggregationType a) throws RESTError {
    ObjectType schema = aggregationsSchema();
    if (schema != null) {
      ValidationResult validation = schemaValidator.validate(a, schema);
      if (validation.isValid()) {
        updateAggregationInternal(id, a);
      } else {
        throw new RESTValidationError(validation.getErrors());
      }
    } else {
      updateAggregationInternal(id, a);
    }
  }

  private void updateAggregationInternal(@PathParam("id") String id, AggregationType a) {
    a.id = id;
    store.putItem(id, a);
  }

  /**
   * Generates the JSON schema from the AggregationType class on each call; the other methods call
   * it directly to get the schema used for validation.
   */
  @Override
  @GET
  @Path("aggregations/schema")
  public ObjectType aggregationsSchema() throws RESTError {
    return SchemaGenerator.processObject(AggregationType.class);
  }

  /**
   * Deletes indexed aggregation output by sending a delete-by-query through an index pipeline. It
   * uses the stored aggregation's output pipeline and collection when they exist, otherwise the
   * default aggregator pipeline and the configured aggregation collection for the input
   * collection. With jobId set, only that run's documents are matched.
   */
  @Override
  @DELETE
  @Path("jobs/{collection}/{id}/output")
  public void deleteJobOutput(@PathParam("collection") String collectionId,
                              @PathParam("id") String id,
                              @QueryParam("jobId") String jobId) throws RESTError {
    AggregationType a = null;
    String pipeline = null;
    String outputCollection = null;
    try {
      a = getAggregation(id);
      pipeline = a.outputPipeline;
      outputCollection = a.outputCollection;
    } catch (RESTError re) {
      // swallow
      LOG.warn("Could not find aggregation id=" + id + ", using default pipeline " + AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE);
    }
    // A stored aggregation with no output pipeline gets the same default as one that could not be
    // found.
    if (pipeline == null) {
      pipeline = AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE;
    }
    if (outputCollection == null) {
      // use the default aggregation collection for the input collection
      outputCollection = config.getSolrSignalAggrCollection(collectionId);
    }
    PipelineDocument d = null;
    if (jobId != null) {
      // Both values are escaped so Solr query characters in ids match literally; for example an id
      // of "a:b" is sent as a\:b.
      String query = "{!lucene}aggr_id_s:" + ClientUtils.escapeQueryChars(id) + " AND " + SignalConstants.F_AGGR_JOB_ID + ":" + ClientUtils.escapeQueryChars(jobId);
      d = PipelineDocument.newDeleteByQuery(query, true);
    } else {
      d = PipelineDocument.newDeleteByQuery("{!lucene}aggr_id_s:" + ClientUtils.escapeQueryChars(id), true);
    }
    try {
      // Any IOException from indexing is reported as a 500 Solr error.
      pipelineResource.indexPipelineDocument(pipeline, outputCollection, false, false, false, null, null, null, Collections.singletonList(d), null);
    } catch (IOException e) {
      throw new RESTError(INTERNAL_SERVER_ERROR, AggregatorErrors.SolrError, e);
    }
  }

  @Context
  private ExtendedUriInfo uriInfo;

  @Context
  private ServletContext servletContext;

  @Context
  private Provider<ContainerRequestContext> containerRequest;

  @Context
  private Provider<HttpServletResponse> containerResponse;

  public ExtendedUriInfo getUriInfo() {
    return uriInfo;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public ContainerRequestContext getRequest() {
    return containerRequest.get();
  }

  public HttpServletResponse getResponse() {
    return containerResponse.get();
  }
}
