package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;

/**
 * Where a connector sends the documents of its jobs. A job starts it with its context, sends its
 * documents, and finishes and closes it at the end.
 */
public abstract class PipelineProcessor {

  /**
   * Checks that the context's pipeline can take documents.
   */
  public void start(PipelineContext ctx) throws Exception {
  }

  /**
   * The public entry point. Subclasses give the work in doProcess.
   */
  public void process(PipelineDocument doc, PipelineContext ctx) throws Exception {
    doProcess(doc, ctx);
  }

  protected abstract void doProcess(PipelineDocument doc, PipelineContext ctx) throws Exception;

  /**
   * Both do nothing unless overridden. A job finishes the processor before closing it.
   */
  public void finish() throws Exception {
  }

  public void close() throws Exception {
  }
}
