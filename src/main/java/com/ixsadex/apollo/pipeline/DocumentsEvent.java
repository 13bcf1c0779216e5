package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Documents a stage posts on the pipeline context's event bus (e.g. entities it extracted), with a
 * type naming what they are; subscribers may index them through another pipeline.
 */
public class DocumentsEvent implements PipelineCollector<PipelineDocument> {

  private final Stage source;
  private final PipelineContext context;
  private final String type;
  /**
   * Kept in write order, with duplicates.
   */
  private final List<PipelineDocument> documents = new ArrayList<>();

  public DocumentsEvent(Stage source, PipelineContext context, String type) {
    this.source = source;
    this.context = context;
    this.type = type;
  }

  @Override
  public void write(PipelineDocument document) {
    documents.add(document);
  }

  public List<PipelineDocument> asList() {
    // The live list, not a copy: later writes show up in it, and changes to it change the event.
    return documents;
  }

  public Stage getSource() {
    return source;
  }

  public PipelineContext getContext() {
    return context;
  }

  public String getType() {
    return type;
  }
}
