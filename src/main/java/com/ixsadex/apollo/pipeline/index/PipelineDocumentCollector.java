/*
 * Collects the documents a stage writes in an unbounded list; getDocuments returns that list
 * itself, not a copy, so callers see later writes and can change it.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every document written, in order.
 */
public class PipelineDocumentCollector implements PipelineCollector<PipelineDocument> {
  private final List<PipelineDocument> documents = new ArrayList<>();

  @Override
  public void write(PipelineDocument document) {
    documents.add(document);
  }

  public List<PipelineDocument> getDocuments() {
    return documents;
  }
}
