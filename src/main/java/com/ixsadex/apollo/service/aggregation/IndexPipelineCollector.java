/*
 * Sends aggregated results into an index pipeline, one document per call, through the shared
 * resource, pipeline id, collection, context and callback given at construction. doEmit converts
 * each result to a pipeline document and indexes it. finish then sends a commit document along the
 * same path. Both wrap a RESTError in a plain Exception so callers see one checked type.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.Counter;
import com.google.common.collect.Iterators;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.resources.IndexPipelineResource;
import com.ixsadex.apollo.resources.SignalAggregatorResource;

public class IndexPipelineCollector extends AggregationCollector {

  private final IndexPipelineResource resource;
  private final String pipelineId;
  private final String collection;
  private final boolean sync;
  private final PipelineContext pipelineContext;
  private final StageCallback<PipelineDocument> callback;
  private final Counter aggregatedDocsCounter;

  public IndexPipelineCollector(AggregationContext aggregationContext, IndexPipelineResource resource, String
    pipelineId, String collection, boolean sync, PipelineContext pipelineContext, StageCallback<PipelineDocument>
    callback) {
    super(aggregationContext);
    this.resource = resource;
    this.pipelineId = pipelineId;
    this.collection = collection;
    this.sync = sync;
    this.pipelineContext = pipelineContext;
    this.callback = callback;
    // The counter comes from the context's metric registry under the shared AGGREGATED name, so
    // other code using that name adds to the same count.
    aggregatedDocsCounter = aggregationContext.getMetricRegistry().counter(SignalAggregatorResource.AGGREGATED);
  }

  @Override
  protected void doEmit(String key, Aggregatable aggregatable) throws Exception {
    try {
      // The resource takes an async flag, so the sync setting is inverted; errors are not set to
      // fail fast.
      boolean async = !sync;
      boolean failFast = false;
      resource.indexWithCallback(pipelineId, collection, async, failFast, Iterators.singletonIterator(AggregatableUtils.toPipelineDocument(aggregatable)), pipelineContext, callback);
      // Counted only when indexWithCallback returns without throwing.
      aggregatedDocsCounter.inc();
    } catch (RESTError e) {
      throw new Exception(e);
    }
  }

  /**
   * Unlike doEmit, this leaves the aggregated counter unchanged.
   */
  public void finish() throws Exception {
    try {
      boolean async = !sync;
      boolean failFast = false;
      resource.indexWithCallback(pipelineId, collection, async, failFast, Iterators.singletonIterator(PipelineDocument
        .newCommit()), pipelineContext, callback);
    } catch (RESTError e) {
      throw new Exception(e);
    }
  }

  @Override
  public Aggregatable newInstance() {
    // Results are built as pipeline documents so doEmit can convert them.
    return new PipelineDocument();
  }

}
