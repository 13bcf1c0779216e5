package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.PipelineExchange;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main purpose of this class is to get a PipelineDocument
 * and process it with the PipelineProcessor.
 * It acts as a PipelineExchange that only supports writing.
 */
public class ContainerSplitterExchange implements PipelineExchange<PipelineDocument> {
  private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitterExchange.class);

  private PipelineProcessor pipeline;
  private PipelineContext ctx;

  public ContainerSplitterExchange(PipelineProcessor pipeline, PipelineContext ctx) {
    this.pipeline = pipeline;
    this.ctx = ctx;
  }

  /**
   * Write-only exchange, so the iteration methods always throw.
   */
  public boolean hasNext() {
    throw new UnsupportedOperationException("hasNext");
  }

  public PipelineDocument next() {
    throw new UnsupportedOperationException("next");
  }

  public void remove() {
    throw new UnsupportedOperationException("remove");
  }

  /**
   * Each written document is processed synchronously. A failure is logged and dropped, so later
   * writes still run.
   */
  public void write(PipelineDocument document) {
    try {
      pipeline.doProcess(document, ctx);
    } catch (Exception e) {
      LOG.error("Pipeline could not process document: " + document);
    }
  }
}
