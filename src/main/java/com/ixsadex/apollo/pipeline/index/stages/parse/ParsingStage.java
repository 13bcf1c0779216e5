/*
 * Defines the contract for stages that turn a byte stream into documents: parse reads the stream
 * and writes each produced document to the collector. The entity id and original document are
 * optional, and an IOException from reading reaches the caller.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface ParsingStage<SC extends StageConfig> {
  void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
             Optional<PipelineDocument> originalDocument, PipelineContext context, SC stageConfig,
             PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback)
    throws IOException;
}
