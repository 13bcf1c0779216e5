/*
 * Runs one signal aggregation job. It queries the input Solr collection for signals of the
 * configured types in a time range, pages through them in grouping-field order, and feeds them to
 * an EventAggregator whose output goes through an index pipeline into the output collection. The
 * constructor fills defaults into the shared AggregationType and seeds the status map that callers
 * poll. run() wraps doAggregation() with metrics, error capture, removal from activeWorkers and a
 * history event. Each pass tags its output with a random job id, so filter and delete queries can
 * exclude or remove exactly that pass's documents, and interrupt() sets a flag checked between
 * Solr requests.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.google.common.collect.Iterators;
import com.google.inject.Injector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.AggregatorConstants;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StructuredStatusCallback;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStore;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.resources.SignalAggregatorResource;
import com.ixsadex.apollo.service.aggregation.aggregators.SimpleAggregator;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable so it can be handed to an executor; syncRun() runs the same body on the caller's
 * thread.
 */
public class AggregatorWorker implements Runnable {

  static final Logger LOG = LoggerFactory.getLogger(AggregatorWorker.class);

  /**
   * Two fallbacks: the class name is used when createEventAggregator gets a null type, and the
   * registered name "simple" is used when retrieveAggregatorImpl cannot resolve one.
   */
  private String defaultAggregatorClass = SimpleAggregator.class.getName();
  private String defaultAggregatorName = "simple";

  /**
   * Written by interrupt() and read by the worker between steps and between pages; volatile so a
   * write from another thread is seen without locking. Once set it is never cleared.
   */
  volatile boolean interrupted = false;

  /**
   * Live status returned by getStatus(); a ConcurrentHashMap so it can be read while the worker
   * writes. The same map object becomes the details of the history event, and a later run's
   * setCatchupTimeRange reads its "state" and "NOW_date" entries back.
   */
  private Map<String,Object> status = new ConcurrentHashMap();
  /**
   * Set by doAggregation and compared by interrupt() with the calling thread's name.
   */
  private String executingThreadName;

  private final String inputCollection;
  private final String outputCollection;

  private long referenceTime;
  private int rows;
  private String customAggregator;
  private HistoryStore history;
  /**
   * Registry of running workers keyed by compoundId; run() removes this worker from it whatever
   * the outcome.
   */
  private Map<String, AggregatorWorker> activeWorkers;
  private String compoundId;
  /**
   * One context shared by every indexing call of this worker: the collectors of both passes and
   * the delete-by-query requests.
   */
  private PipelineContext context;

  private SolrClient inputSolrServer, outputSolrServer;

  /**
   * Metrics come from the shared registry, so all workers add to the same run count, timer and
   * millisecond total.
   */
  private final Counter counter;
  private final Timer timer;
  private final Counter timerCounter;
  final Counter processedDocsCounter;
  /**
   * Selects cursorMark paging in execAggregation instead of offset or filter-based paging.
   */
  private final boolean useCursorMark;
  /**
   * Passed as is to the collector and negated into the indexWithCallback delete calls.
   */
  private final boolean sync;
  private final AggregationType aggregationType;
  private final long aggregationTime;
  private final IndexPipelineResource pipeline;
  private final SearchClusterComponent searchClusterComponent;
  private final String outputPipelineId;
  private final String rollupPipelineId;
  private final IndexPipelineStore store;
  private final AggregatorFactory aggregatorFactory;
  private final UsageMetricRegistry usageMetricRegistry;

  /**
   * Mutates the given AggregationType in place, so anything else holding it sees the defaults:
   * outputPipeline, rollupAggregator, rollupPipeline (only when outputRollup is set) and
   * outputCollection. It resolves no Solr clients; those are obtained in doAggregation.
   */
  public AggregatorWorker(Injector injector, ConfigurationComponent config, HistoryStore history,
                          SearchClusterComponent searchClusterComponent, Map<String, AggregatorWorker> activeWorkers,
                          AggregationType aggregationType, String inputCollection, long referenceTime,
                          long aggregationTime, int rows, UsageMetricRegistry usageMetricRegistry, boolean useCursorMark, boolean sync) {
    this.history = history;
    this.aggregationType = aggregationType;
    this.aggregationTime = aggregationTime;
    this.activeWorkers = activeWorkers;
    this.inputCollection = inputCollection;
    this.referenceTime = referenceTime;
    this.rows = rows;
    this.useCursorMark = useCursorMark;
    this.sync = sync;
    this.usageMetricRegistry = usageMetricRegistry;
    this.pipeline = injector.getInstance(IndexPipelineResource.class);
    this.aggregatorFactory = injector.getInstance(AggregatorFactory.class);

    if (this.aggregationType.outputPipeline == null) {
      this.aggregationType.outputPipeline = AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE;
    }
    if (this.aggregationType.rollupAggregator == null) {
      // The rollup aggregator defaults to the main one, which may itself be null;
      // retrieveAggregatorImpl then falls back further.
      this.aggregationType.rollupAggregator = this.aggregationType.aggregator;
    }
    if (aggregationType.outputRollup) {
      if (aggregationType.rollupPipeline == null) {
        this.aggregationType.rollupPipeline = AggregatorConstants.AGGREGATOR_ROLLUP_PIPELINE;
      }
    }

    this.outputPipelineId = this.aggregationType.outputPipeline;
    this.rollupPipelineId = this.aggregationType.rollupPipeline;

    this.store = injector.getInstance(IndexPipelineStore.class);
    this.searchClusterComponent = searchClusterComponent;

    this.counter = usageMetricRegistry.getMetricRegistry().counter(SignalAggregatorResource.NUM_RUNS);
    this.timer = usageMetricRegistry.getMetricRegistry().timer(SignalAggregatorResource.TIMER);
    this.timerCounter = usageMetricRegistry.getMetricRegistry().counter(SignalAggregatorResource.TIMER_COUNTER);
    this.processedDocsCounter = usageMetricRegistry.getMetricRegistry().counter(SignalAggregatorResource.PROCESSED);

    // When present, this parameter overrides aggregator selection for both the main and the rollup
    // pass.
    this.customAggregator = aggregationType.getParameter("aggregator");

    // Output collection precedence: explicit value, then the configured aggregation collection for
    // the input, then the input collection itself, in which case aggregates are written beside the
    // raw signals.
    if (aggregationType.outputCollection == null) {
      aggregationType.outputCollection = config.getSolrSignalAggrCollection(inputCollection);
      if (aggregationType.outputCollection == null) { // no aggregation collection configured either
        aggregationType.outputCollection = inputCollection;
      }
    }

    this.outputCollection = aggregationType.outputCollection;

    // Same key format that run() uses to remove the worker from activeWorkers and that history
    // entries are stored under, e.g. input "signals" and id "daily" give "signals:daily".
    this.compoundId = inputCollection + ":" + aggregationType.id;
    status.put("aggregation", aggregationType);
    status.put("collection", inputCollection);
    status.put("output_collection", aggregationType.outputCollection);
    status.put("compound_id", compoundId);
    // NOW is stored both as epoch millis and, below, as a Solr date string; the string form is
    // what a later catchup run reads.
    status.put("NOW", referenceTime);
    status.put("aggregation_time", aggregationTime);
    String nowString = DateUtils.solrFormat(referenceTime);
    status.put("NOW_date", nowString);
    String aggregationTimeString = DateUtils.solrFormat(aggregationTime);
    this.context = new PipelineContext();
    status.put("aggregation_time_date", aggregationTimeString);
    status.put("state", "starting");
  }

  public AggregationType getAggregation() {
    return aggregationType;
  }

  public String getInputCollection() {
    return inputCollection;
  }

  public void syncRun() {
    run();
  }

  /**
   * Errors from doAggregation never propagate: a RESTError is kept as is, any other exception is
   * wrapped as a 500, and state becomes "ERROR". The finally block always removes the worker from
   * activeWorkers and records elapsed time. The history event is written afterwards, and a failure
   * to write it is only logged.
   */
  public void run() {
    RESTError err = null;
    HistoryEvent he = new HistoryEvent(new Date(), null, compoundId, "run", null, null, null);
    counter.inc();
    final Timer.Context timeContext = timer.time();
    try {
      doAggregation();
      // An interrupted run is marked "interrupted" rather than finished.
      status.put("state", interrupted ? "interrupted" : "finished");
      he.status = "ok";
    } catch (RESTError re) {
      status.put("state", "ERROR");
      LOG.warn("Error running aggregation", re);
      err = re;
      he.status = "error";
    }
    catch (Exception e) {
      status.put("state", "ERROR");
      LOG.warn("Exception running aggregation", e);
      he.status = "error";
      err = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error running aggregation", e);
    } finally {
      if (err != null) {
        status.put("error", err);
      }
      activeWorkers.remove(inputCollection + ":" + aggregationType.id);
      long elapsedNanos = timeContext.stop();
      // Adds whole milliseconds to the running total, e.g. 2,500,000,000 ns adds 2500.
      timerCounter.inc(TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
    }
    if (err != null) {
      he.error = err;
    }
    he.end = new Date();
    he.details = status;
    try {
      history.addItemHistory("aggregator", compoundId, he);
    } catch (RESTError e) {
      LOG.warn("Exception adding item history " + he, e);
    }
  }

  public Map<String, Object> getStatus() {
    return status;
  }

  /**
   * Only the first call acts. It sets the flag, and only when the calling thread has the same name
   * as the thread that started doAggregation does it also interrupt that thread and set state
   * "interrupted". From any other thread only the flag changes and the worker stops at its next
   * check.
   */
  public void interrupt() {
    if (interrupted) { // one attempt
      return;
    }
    interrupted = true;
    Thread currentThread = Thread.currentThread();
    if (executingThreadName != null && executingThreadName.equals(currentThread.getName())) {
      currentThread.interrupt();
      status.put("state", "interrupted");
    }
  }

  /**
   * Steps in order: resolve both Solr clients, optionally narrow the time range, aggregate the
   * input, optionally delete the aggregated input, optionally roll up the output, then commit or
   * clean up. Exceptions after the clients are resolved are recorded in the status rather than
   * thrown, so run() still reports "finished" unless interrupted.
   */
  public void doAggregation() throws RESTError {
    LOG.info("Running aggregation '{}' against collection {} writing results to {}",
        aggregationType.id, inputCollection, outputCollection);
    boolean inputNeedsCommit;
    executingThreadName = Thread.currentThread().getName();
    status.put("state", "running");
    // Nested progress maps: status.signals holds the types and stats, and stats is filled in place
    // by execAggregation while it pages.
    Map<String, Object> sig = new ConcurrentHashMap();
    status.put("signals", sig);

    try {
      inputSolrServer = searchClusterComponent.getSolrServer(inputCollection);
    } catch (MalformedURLException e1) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e1);
    }

    try {
      outputSolrServer = searchClusterComponent.getSolrServer(outputCollection);
    } catch (MalformedURLException e1) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e1);
    }

    // Becomes true only after aggregated input documents were deleted, which is what triggers the
    // final commit.
    inputNeedsCommit = false;
    // check and modify time range if necessary
    if (aggregationType.sourceCatchup) {
      // Rewrites aggregationType.timeRange before the filter query is built, so the catchup range
      // applies to both selection and input removal.
      setCatchupTimeRange();
    } else {
      LOG.debug("Not catching up with previous time range.");
    }

    // Checked before any query; the run ends without touching either collection.
    if (interrupted) {
      // the status already says so
      return; // not finished
    }

    Map<String, Object> stat = new ConcurrentHashMap<String, Object>();
    sig.put("types", aggregationType.signalTypes);
    sig.put("stats", stat);

    String timestampField;
    String fq;
    // A random UUID with its hyphens removed, 32 hex characters. The aggregation context tags
    // output with it, so this run's own documents can be excluded from selection and removal, or
    // deleted on interruption.
    String jobId = UUID.randomUUID().toString().replaceAll("-","");
    status.put("jobId", jobId);

    //
    // Collect signals
    //
    try {
      long curRows = rows;
      long start = 0;
      String aggregatorName = retrieveAggregatorImpl(aggregationType, customAggregator, false);
      String aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);
      timestampField = aggregationType.getParameter("timestampField");
      if (timestampField == null) {
        timestampField = "timestamp_tdt";
      }

      // With field "timestamp_tdt", range "[NOW-1DAY TO NOW]" and one type "click", the result is
      // "timestamp_tdt:[NOW-1DAY TO NOW] AND <type field>:click AND NOT <job id field>:<jobId>".
      fq = buildFilterQuery(timestampField, aggregationType.signalTypes, jobId, aggregationName);
      stat.put("filter_query", fq);

      // The callback id carries the aggregation name; it also lists the stages declared in the
      // output pipeline.
      StructuredStatusCallback<PipelineDocument> cb = createStatusCallback(compoundId+":"+aggregationName, outputPipelineId);
      execAggregation(inputSolrServer, outputPipelineId, stat, jobId, aggregationName, aggregatorName, cb, fq, aggregationType.sort, curRows, start, sync);

      //
      // Remove aggregated docs from input?
      //
      if (aggregationType.sourceRemove && !interrupted) {
        // we remove docs that are not from the current job id (see execAggregation call above)
        UpdateRequest ur = new UpdateRequest();
        // NOW is pinned to referenceTime so relative dates in the delete query resolve exactly as
        // they did in the selecting query.
        ur.setParam("NOW", Long.toString(referenceTime));

        // booleans need to be wrapped otherwise OR condition in lucene query will not work
        String removeQuery = "{!lucene}(" + aggregationType.selectQuery + ") AND (" + fq.toString() + ") AND NOT " + SignalConstants.F_AGGR_JOB_ID + ":" + jobId;
        // The clause excluding this job id keeps the aggregates just written when the output
        // collection is the input collection.
        ur.deleteByQuery(removeQuery);
        ur.process(inputSolrServer);
        inputNeedsCommit = true;
        stat.put("remove_query", removeQuery);
      }

      //
      // Rollup to the output?
      //
      if (aggregationType.outputRollup && !interrupted) {
        Map<String, Object> rollupStat = new ConcurrentHashMap();
        // The suffix makes rollup output distinguishable from the first pass's output, which
        // carries the plain jobId.
        String rollupJobId = jobId + "_r";
        // Selects every document of this aggregation id in the output collection except this
        // rollup's own. These are aggregated again, then deleted with the same query, leaving only
        // the rollup results.
        fq = "{!lucene}" + SignalConstants.F_AGGR_ID + ":" + aggregationType.id + " AND NOT " + SignalConstants.F_AGGR_JOB_ID + ":" + rollupJobId;
        cb = createStatusCallback(compoundId, rollupPipelineId); // compound vs aggregationName

        // A custom aggregator, if set, wins here too; otherwise the rollupAggregator defaulted in
        // the constructor is tried.
        String rollupAggrClass = retrieveAggregatorImpl(aggregationType, customAggregator, true);

        // Use the input rows here, to match the Signals input side behavior
        execAggregation(outputSolrServer, rollupPipelineId, rollupStat, rollupJobId, aggregationName, rollupAggrClass, cb, fq, aggregationType.sort, curRows, start, sync);

        // then remove docs from previous job and rollup
        if (interrupted) {
          // On interruption only this rollup's partial output is deleted, and the output
          // collection is committed right away; the consumed documents stay in place.
          pipeline.indexWithCallback(rollupPipelineId, outputCollection, !sync, false,
              Iterators.singletonIterator(PipelineDocument.newDeleteByQuery("{!lucene}" + SignalConstants.F_AGGR_JOB_ID+":"+rollupJobId, true)),
              context, cb);
          rollupStat.put("commit", "done (interrupted, partial aggregation deleted)");
          outputSolrServer.commit();
        } else {
          // Deletes the documents the rollup consumed; the rollup's own output survives because
          // the query excludes rollupJobId.
          pipeline.indexWithCallback(rollupPipelineId, outputCollection, !sync, false,
              Iterators.singletonIterator(PipelineDocument.newDeleteByQuery(fq, true)),
              context, cb);
          rollupStat.put("remove_query", fq);
          rollupStat.put("commit", "done");
        }

        rollupStat.put("job_id", rollupJobId);
        rollupStat.put("rollup_query", fq);
        stat.put("output_rollup", rollupStat);
      }
    } catch (Exception e) {
      // TODO: handle exception from solr signal accumulator
      LOG.warn("error processing events '" + aggregationType.signalTypes + "'", e);
      // Any failure in selection, removal or rollup, including a missing pipeline, ends up here.
      // It is recorded in the stats map only, and the commit step below still runs.
      stat.put("state", "error: " + e);
    }

    try {
      // A commit is needed when input documents were deleted or the run was interrupted. If the
      // run was interrupted before input documents were deleted, this job's partial output is
      // deleted first.
      if (inputNeedsCommit || interrupted) {
        // remove temp results
        if (inputNeedsCommit) {
          status.put("commit", "done");
        } else {
          pipeline.indexWithCallback(outputPipelineId, outputCollection, !sync, false,
              Iterators.singletonIterator(PipelineDocument.newDeleteByQuery("{!lucene}" + SignalConstants.F_AGGR_JOB_ID+":"+jobId, true)),
              context, IndexCamelPipeline.DEFAULT_CALLBACK);
          status.put("commit", "done (interrupted, partial aggregation deleted)");
        }
        // Only the input client is committed here; the partial-output delete above goes through
        // the output pipeline to the output collection.
        inputSolrServer.commit();
      } else {
        status.put("commit", "not needed");
      }
    }  catch (Exception e) {
      status.put("commit", "failed: " + e);
      LOG.warn("Commit failed", e);
    }
  }

  /**
   * Lists each declared stage of the pipeline as "type::id" on the callback, so its pipeline stats
   * can be reported per stage. Throws when the pipeline id is not in the store.
   */
  private StructuredStatusCallback<PipelineDocument> createStatusCallback(String id, String pipelineId) throws RESTError {
    StructuredStatusCallback<PipelineDocument> cb = new StructuredStatusCallback<>(id);
    ItemReadStore.ItemAndVersion<Pipeline> item = store.getItem(pipelineId);
    if (!item.isPresent()) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Pipeline " + pipelineId + " not found.");
    } else {
      List<String> pipelineStages = new ArrayList<>();
      for (StageConfig sc : item.get().getStages()) {
        pipelineStages.add(sc.getType() + "::" + StructuredStatusCallback.getId(null, sc));
      }
      cb.setDeclaredPipelineStages(pipelineStages);
    }
    return cb;
  }

  /**
   * Pages through the query results and streams each page into the aggregator. Paging uses one of
   * three modes: cursorMark; start offsets when a custom sort is given; otherwise a filter that
   * selects documents after the last grouping tuple and id. The loop ends when the processed count
   * reaches the raw count from the first page, on interruption, on a query exception or when
   * paging makes no progress.
   */
  private void execAggregation(SolrClient server, String pipelineId, Map<String, Object> stat, String jobId,
                               String aggrType, String aggregatorName, StructuredStatusCallback<PipelineDocument> cb,
                               String fq, String customSort, long curRows, long start, boolean sync)
      throws SolrServerException, IOException, RESTError {

    ModifiableSolrParams args = buildInitialSolrParams(aggregationType, curRows, start, fq, customSort);
    // "*" is Solr's starting cursor mark; it also keeps the cursorMark stat non-null in the other
    // paging modes.
    String cursorMark = "*";
    if (useCursorMark) {
      args.set("cursorMark", cursorMark);
    }

    EventAggregator aggregator = createEventAggregator(aggregatorName, pipelineId, jobId, cb);
    AggregationContext aggregationContext = aggregator.getContext();
    SolrJCallback callback = new SolrJCallback(aggregator);
    // -1 marks the raw count as not yet known; the first response sets it.
    long totalRawCount = -1, totalProcessedCount = 0;

    stat.put("aggr_type_s", aggrType);
    stat.put("aggr_class", aggregator.getClass().getName());
    stat.put("state", "running");

    boolean more;
    while(true) {
      more = true;

      if (interrupted) {
        stat.put("state", "interrupted");
        break;
      }

      LOG.debug("### Query to Solr:\n" + args);
      QueryResponse queryResponse;
      try {
        // The response is streamed into the callback, which hands documents to the aggregator as
        // they arrive. A query exception ends the loop without throwing; the state it records is
        // later overwritten by the final summary.
        queryResponse = server.queryAndStreamResponse(args, callback);
      } catch (Exception exception) {
        stat.put("state", "exception: " + exception.toString());
        break;
      }

      // Only the first page sets the total, because later queries carry paging filters that shrink
      // the reported count.
      if (totalRawCount == -1) {
        totalRawCount = callback.getRawCount();
      }

      logCurrentStatus(callback, aggregationContext);

      // With a raw count of 2500 and 1000 rows, the totals after each page are 1000, 2000 and
      // 2500, and the third page ends the loop.
      totalProcessedCount += callback.getCurrentBatchCount();

      String pagingFilterQuery = null;
      if (totalRawCount > totalProcessedCount) { // MORE RESULTS
        // Stops the loop if a page brings nothing at all while results are still expected, instead
        // of repeating the same query forever.
        if (callback.getRawCount() == 0 && aggregationContext.getCounter("skipped") == 0 && callback.getCurrentBatchCount() == 0) {
          // should not happen; all pages should return something
          LOG.error("ERROR paging, zero results from current page, processed " + totalProcessedCount + " but expected " + totalRawCount);
          break;
        }

        if (useCursorMark) {
          String nextCursorMark = queryResponse.getNextCursorMark();
          if (nextCursorMark == null) {
            LOG.error("ERROR paging, nextCursorMark absent, current cursorMark=" + cursorMark);
            break;
          }
          // Solr returns the same cursor mark once the results are exhausted, so an unchanged mark
          // ends paging.
          if (nextCursorMark.equals(cursorMark)) {
            break;
          }
          args.set("cursorMark", nextCursorMark);
          cursorMark = nextCursorMark;
          callback.setCursorMark(cursorMark);
        } else if (customSort != null && !customSort.isEmpty()) {
          // the paging filter below follows the grouping fields then id, not a custom sort within a
          // group, so pages follow by offset
          start += callback.getCurrentBatchCount();
          args.set("start", Long.toString(start));
        } else {
          // set() replaces every fq value with the base filter, so the previous page's paging
          // filter is dropped before the new one is added.
          args.set("fq", fq.toString());
          ArrayList<String> pagingFields = new ArrayList(aggregationType.groupingFields);
          pagingFields.add("id"); // add id as tie breaker, so paging is not resetted when two documents have same aggregation fields
          // Copied so that adding the id does not change the callback's own last tuple.
          Map<String, Object> pagingValues = new HashMap<>(callback.getLastTuple());
          pagingValues.put("id", callback.getLastUniqIdValue());
          pagingFilterQuery = buildPagingFilterQuery(pagingFields, pagingValues);
          if (pagingFilterQuery == null) {
            // should not happen; pagingFilterQuery can be null only if pagingFields is empty, and that should
            // not be the case, since there should be a aggregation spec and therefore grouping fields
            LOG.error("ERROR paging, pagingFilterQuery is null!!! pagingFields = " + pagingFields + ", lastTuple="+ pagingValues);
            break;
          }
          LOG.debug("Paging filter: " + pagingFilterQuery);
          args.add("fq", pagingFilterQuery);
        }

      } else {
        more = false;
      }

      stat.put("raw", totalRawCount);
      long processed = aggregationContext.getCounter("processed");
      stat.put("processed", processed);
      // Integer percentage, e.g. 750 processed of 3000 raw gives 25; a zero raw count gives 0
      // instead of dividing by zero.
      long pct = totalRawCount != 0 ? (processed * 100)/totalRawCount : 0;
      stat.put("processedPercent", pct);
      stat.put("aggregated", aggregationContext.getCounter("output"));
      stat.put("skipped", aggregationContext.getCounter("skipped"));
      stat.put("batch", callback.getCurrentBatchCount());
      stat.put("lastTuple", new HashMap(callback.getLastTuple()));
      stat.put("curRows", curRows);
      stat.put("pipelineStats", cb.getPipelineStats());
      if (pagingFilterQuery != null) {
        stat.put("pagingFilterQuery", pagingFilterQuery);
      } else {
        stat.remove("pagingFilterQuery");
      }
      if (cursorMark != null) {
        stat.put("cursorMark", cursorMark);
      } else {
        stat.remove("cursorMark");
      }

      if (!more) {
        break;
      }
    }

    // An interrupted pass skips finish() and leaves the stats as they were, with state
    // "interrupted".
    if (interrupted) {
      return; // not finished
    }

    callback.finish();

    if (totalProcessedCount != totalRawCount) {
      LOG.warn("Expected rows " + totalRawCount + " but received " + totalProcessedCount);
    }

    // The progress fields are replaced by a final summary; paging fields such as lastTuple and
    // cursorMark are dropped.
    stat.clear();
    stat.put("raw", totalRawCount);
    long processed = aggregationContext.getCounter("processed");
    stat.put("processed", processed);
    long pct = totalRawCount != 0 ? (processed*100)/totalRawCount : 0;
    stat.put("processedPercent", pct);
    stat.put("aggregated", aggregationContext.getCounter("output"));
    stat.put("aggr_type_s", aggrType);
    stat.put("aggrClass", aggregator.getClass().getName());
    stat.put("aggrArgs", aggregationType);
    // "incomplete" covers loops that ended early, e.g. after a query exception or a paging error,
    // as well as count mismatches.
    stat.put("state", totalProcessedCount != totalRawCount ? "incomplete" : "finished");
    stat.put("pipelineStats", cb.getPipelineStats());
  }

  private void logCurrentStatus(SolrJCallback callback, AggregationContext aggregationContext) {
    LOG.debug("### -rawCount=" + callback.getRawCount());
    LOG.debug("### -processedCount=" + aggregationContext.getCounter("processed"));
    LOG.debug("### -currentSkippedCount=" + aggregationContext.getCounter("skipped"));
    LOG.debug("### -currentBatchCount=" + callback.getCurrentBatchCount());
    LOG.debug("### -aggregatedCount=" + aggregationContext.getCounter("output"));
    LOG.debug("### -lastTuple=" + callback.getLastTuple());
    LOG.debug("### -cursorMark=" + callback.getCursorMark());
  }

  /**
   * The sort is always the grouping fields ascending, then the custom sort, then id ascending, so
   * documents of one group arrive together and ties have a fixed order. For grouping fields [user,
   * item] and custom sort "ts desc" it is "user asc,item asc,ts desc,<id field> asc".
   */
  private ModifiableSolrParams buildInitialSolrParams(AggregationType aggregationType, long curRows, long start, String fq, String customSort) {
    ModifiableSolrParams args = new ModifiableSolrParams();
    args.set("q", aggregationType.selectQuery);
    args.set("fl", "*");
    args.set("NOW", Long.toString(referenceTime));
    args.set("distrib.singlePass", "true");
    args.set("start", Long.toString(start));
    args.set("rows", Long.toString(curRows));
    args.set("fq", fq);

    // Assert the grouping fields (so the
    // aggregations are proper) then fall back to the provided sort
    StringBuilder sort = new StringBuilder();
    for (String fld : aggregationType.groupingFields) {
      if (sort.length() > 0) {
        sort.append(',');
      }
      sort.append(fld + " asc");
    }
    if (customSort != null && !customSort.isEmpty()) {
      if (sort.length() > 0) {
        sort.append(",");
      }
      sort.append(customSort);
    }
    if (sort.length() > 0) {
      sort.append(",");
    }
    sort.append(SignalConstants.F_ID + " asc");
    args.set("sort", sort.toString());
    return args;
  }

  /**
   * The type clause is omitted when signalTypes is empty; for two types "a" and "b" it becomes "
   * AND (<type field>:a OR <type field>:b)". The aggrType argument does not affect the result.
   */
  private String buildFilterQuery(String timestampField, List<String> signalTypes, String jobId, String aggrType) {
    StringBuilder fq = new StringBuilder();
    fq.append(timestampField + ":" + aggregationType.timeRange);
    if (signalTypes.size() == 1) {
      fq.append(" AND "+ SignalConstants.F_TYPE +":"+signalTypes.get(0));
    } else if (signalTypes.size() > 1) {
      fq.append(" AND (");
      for (int i=0; i<signalTypes.size(); i++) {
        if (i>0) {
          fq.append(" OR ");
        }
        fq.append(SignalConstants.F_TYPE +":"+signalTypes.get(i));
      }
      fq.append(")");
    }
    // we don't want to re-aggregate the temporary docs from the last run of this aggregation
    fq.append(" AND NOT "+ SignalConstants.F_AGGR_JOB_ID +":"+jobId);
    return fq.toString();
  }

  /**
   * Uses only the most recent history event for this compoundId. When that run finished and
   * recorded NOW_date, the range becomes "[<that date> TO NOW]", and NOW resolves to this run's
   * referenceTime because every query sets it. Runs that ended interrupted or in ERROR leave the
   * configured range unchanged.
   */
  private void setCatchupTimeRange() throws RESTError {
    History h = history.getItemHistory("aggregator", compoundId);
    if (h != null && h.size() > 0) {
      List<HistoryEvent> events = h.getEvents();
      HistoryEvent he = events.get(events.size() - 1);
      if (he.details != null) {
        String state = (String) he.details.get("state");
        if ("finished".equals(state)) {
          String time = (String) he.details.get("NOW_date");
          if (time == null) {
            LOG.debug("Not catching up - details don't have the last time: " + he);
          } else {
            status.put("original_range", aggregationType.timeRange);
            aggregationType.timeRange = "[" + time + " TO NOW]";
            status.put("catchup_range", aggregationType.timeRange);
          }
        } else LOG.debug("Not catching up - last state was " + state);
      } else LOG.debug("Not catching up - no event details: " + he);
    } else LOG.debug("Not catching up - no history");
  }

  /**
   * A custom name, when set, decides alone, with no fallback to the signal type. A single signal
   * type is used only when exactly one is configured. Anything that does not resolve to a
   * registered name falls back to "simple" with a warning. Example: aggregator null and
   * signalTypes ["click"] looks up the registered name for "click".
   */
  private String retrieveAggregatorImpl(AggregationType a, String customAggregator, boolean rollup) {
    // 1. custom registered name
    // 2. registered aggregator for event type
    // 3. default

    String retType = null;

    if (customAggregator != null) {
      retType = aggregatorFactory.getRegisteredName(customAggregator);
    } else {
      // check registered names
      String type = rollup ? a.rollupAggregator : a.aggregator;
      if (type == null && a.signalTypes.size() == 1) {
        type = a.signalTypes.get(0);
      }
      if (type != null) {
        retType = aggregatorFactory.getRegisteredName(type);
      }
    }

    if (retType == null) {
      LOG.warn("Unable to determine aggregator type, using '" + defaultAggregatorName +"'.");
      retType = defaultAggregatorName;
    }
    return retType;
  }

  /**
   * Builds a filter for documents that sort after the last tuple. The first clause matches values
   * strictly above the last one in the first field; the second requires equality there and
   * recurses into the remaining fields. For fields [user, id] with user "a" and id "7" the result
   * is user:{"a" TO *] (+user:"a" +(id:{"7" TO *])). Returns null for a null tuple or an empty
   * field list.
   */
  private String buildPagingFilterQuery(List<String> sortFields, Map<String, Object> lastTuple) {
    if (lastTuple == null) {
      return null;
    }
    if (sortFields == null) {
      return null;
    }
    if (sortFields.size() == 0) {
      return null;
    }

    ArrayList<String> sf = new ArrayList(sortFields);
    String sortField = sf.remove(0);
    Object val = lastTuple.get(sortField);
    String escapedVal;
    if (val != null) {
      // Embedded double quotes are escaped before the value is wrapped in quotes, so the value
      // stays one phrase term.
      escapedVal = val.toString().replace("\"", "\\\"");
      escapedVal = "\"" + escapedVal + "\"";
    } else {
      // treat docs without required grouping fields as equal
      escapedVal = "*";
    }

    String exclusiveClause = sortField + ":{" + escapedVal + " TO *]";

    if (sf.size() == 0) {
      return exclusiveClause;
    }

    String tieBreakerClause = "(+" + sortField + ":" + escapedVal + " +(" + buildPagingFilterQuery(sf, lastTuple) + "))";

    return exclusiveClause + " " + tieBreakerClause;
  }

  /**
   * Builds a fresh AggregationContext per pass, carrying both times, the job id and the metric
   * registry, and gives it a collector that indexes through pipelineId into the output collection.
   * When the factory returns null for the requested type, the "simple" aggregator is created with
   * the same context.
   */
  protected EventAggregator createEventAggregator(String type, String pipelineId, String jobId,
                                                  StageCallback<PipelineDocument> cb) {
    if (type == null) {
      type = defaultAggregatorClass;
    }

    AggregationContext aggregationContext = new AggregationContext(aggregationType);
    aggregationContext.setAggregationTime(aggregationTime);
    aggregationContext.setReferenceTime(referenceTime);
    aggregationContext.setAggregationJobId(jobId);
    aggregationContext.setMetricRegistry(usageMetricRegistry.getMetricRegistry());

    IndexPipelineCollector collector = new IndexPipelineCollector(aggregationContext, pipeline,
        pipelineId, outputCollection, sync, context, cb);
    aggregationContext.setCollector(collector);

    EventAggregator aggregator = aggregatorFactory.create(type, aggregationContext);

    if (aggregator == null) {
      // could not construct requested one
      LOG.warn("Could not instantiate the specified Aggregator class " + type + ", using " + defaultAggregatorClass);
      aggregator = aggregatorFactory.create("simple", aggregationContext);
    }

    return aggregator;
  }
}
