package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.Counter;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.PipelineDocumentUtils;
import com.ixsadex.apollo.resources.SignalAggregatorResource;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams SolrDocument objects to the EventAggregator, grouping them by their grouping field values.
 * <p/>
 * When a document arrives whose group has no result yet, the aggregator's finished results are emitted
 * and a new result is initialized for that group:
 * <p/>
 * <code>
 * eventAggregator.initializeResult(eventKey, eventTuple)
 * eventAggregator.processEvent(eventTuple, event);
 * </code>
 * <p/>
 * Consecutive documents are expected to be sorted by group.
 */
public class SolrJCallback extends StreamingResponseCallback {

  private static final Logger LOG = LoggerFactory.getLogger(SolrJCallback.class);

  long rawCount = 0L;
  int currentBatchCount = 0;

  EventAggregator aggregator;
  String cursorMark = null;
  String lastUniqIdValue = null;
  AggregationContext context;
  Counter processedDocCounter;

  /**
   * Holds the grouping field values of the most recently started group.
   */
  Map<String, Object> lastTuple;

  public SolrJCallback(EventAggregator aggregator) {
    lastTuple = new HashMap<>();
    this.aggregator = aggregator;
    context = aggregator.getContext();
    this.processedDocCounter = context.getMetricRegistry().counter(SignalAggregatorResource.PROCESSED);
  }

  @Override
  public void streamDocListInfo(long numFound, long start, Float maxScore) {
    // Resets per-batch counts whenever a new response page begins.
    rawCount = numFound;
    currentBatchCount = 0;
    context.setCounter("skipped", 0L);
  }

  @Override
  public void streamSolrDocument(SolrDocument event) {

    currentBatchCount++;
    context.incrementCounter("input");
    processedDocCounter.inc();

    // always keep the latest unique id
    lastUniqIdValue = event.getFieldValue("id").toString();

    // invoke the aggregator for the event
    Map<String, Object> eventTuple = new HashMap<String, Object>();

    AggregationType aggregation = context.getAggregationType();
    for (String f : aggregation.groupingFields) {
      eventTuple.put(f, event.getFieldValue(f));
    }

    // Empty only when the aggregation has no grouping fields; such documents are counted as
    // skipped and dropped.
    if (eventTuple.isEmpty()) {
      // invalid event? skip
      AggregatorWorker.LOG.warn("-skipping invalid event: " + event);
      context.incrementCounter("skipped");
      return;
    }

    if (lastTuple.isEmpty()) {
      lastTuple.putAll(eventTuple);
    }

    // No result exists yet for this key: emit the finished results and start a new one
    String eventKey = AggregationContext.createTupleKey(eventTuple);
    // A missing result marks a new group. Input must be sorted by group, or a group that returns
    // later starts a second result.
    if (context.getResult(eventKey) == null) {
      // new event tuple
      Map<String,Aggregatable> results = aggregator.finishResults();
      for (Map.Entry<String,Aggregatable> entry : results.entrySet()) {
        try {
          // An emit failure is logged and skipped so the remaining results are still emitted.
          aggregator.emitResult(entry.getKey(), entry.getValue());
        } catch (Exception e) {
          LOG.warn("Exception emitting aggregated result="+entry.getValue(), e);
        }
      }
      aggregator.initializeResult(eventKey, eventTuple);
      lastTuple.clear();
      lastTuple.putAll(eventTuple);
    }

    context.incrementCounter("processed");

    // Drop the "_version_" field before passing the document to the aggregator
    PipelineDocument pd = PipelineDocumentUtils.fromSolrDocument(event);
    pd.removeFields("_version_");
    aggregator.processEvent(eventTuple, pd);
  }

  public Map<String, Object> getLastTuple() {
    return lastTuple;
  }

  public String getCursorMark() {
    return cursorMark;
  }

  public void setCursorMark(String cursorMark) {
    this.cursorMark = cursorMark;
  }

  public long getRawCount() {
    return rawCount;
  }

  public int getCurrentBatchCount() {
    return currentBatchCount;
  }

  /**
   * Failures are logged rather than thrown, so the caller cannot tell that results may be missing.
   */
  public void finish() {
    try {
      aggregator.finish();
    } catch (Exception e) {
      LOG.warn("Exception in finish(), documents may not be committed", e);
    }
  }

  public String getLastUniqIdValue() {
    return lastUniqIdValue;
  }
}
