/*
 * Fixes the message type of the generic pipeline exchange to PipelineDocument; IndexCamelPipeline
 * and IndexStage both hand this class to their base classes as the exchange type.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractPipelineExchange;
import com.ixsadex.apollo.pipeline.StageCallback;

/**
 * Index-typed exchange that carries pipeline documents through the pipeline.
 */
public class IndexPipelineExchange extends AbstractPipelineExchange<PipelineDocument> {

  public IndexPipelineExchange(StageCallback<PipelineDocument> callback, MetricRegistry metricRegistry, PipelineDocument... documents) {
    super(callback, metricRegistry, documents);
  }
}
