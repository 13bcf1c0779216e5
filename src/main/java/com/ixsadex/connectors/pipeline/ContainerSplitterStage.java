/*
 * Pipeline stage that splits a document's attached input stream into many documents. process takes
 * the stream from the "inputstream" field, builds a fresh ContainerSplitter from the stage config
 * for each document, and lets splitContainer write every split to the stage's collector. A
 * document without a stream is reported as "missing.stream" and passed on unchanged.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Decompresses, unarchives and splits archives and CSV files
 * and writes each split to the pipeline collector.
 */
public class ContainerSplitterStage extends IndexStage<ContainerSplitterStageConfig> {

  public static final String SPLITTER_CONFIG = "splitter_config";

  private ContainerSplitter splitter;
  private ContainerSplitterHandler handler;

  @Override
  public void process(PipelineDocument document,
                      PipelineContext context,
                      ContainerSplitterStageConfig config,
                      PipelineCollector<PipelineDocument> collector,
                      StageCallback<PipelineDocument> callback) throws Exception
  {
    // The stream is a field value put there by an earlier stage.
    InputStream is = (InputStream) document.getFirstFieldValue("inputstream");
    if (is==null) {
        callback.report(document, "missing.stream", this, context, config);
        collector.write(document);
        return;
    }

    Map<String, Object> splitterConfig = getSplitterConfig(config);
    // A new splitter is built per call because it holds this document and collector.
    splitter = new ContainerSplitter(splitterConfig, document, collector);

    // Size -1 marks the size as unknown for shouldSplit.
    if (splitter.shouldSplit(document.getId(),-1)) {
      callback.report(document, "split.input", this, context, config);
      splitter.splitContainer(document.getId(), document, (InputStream) document.getFirstField("inputstream").getValue());
    } else {
      callback.report(document, "split.skipped", this, context, config);
      collector.write(document);
    }

  }

  @Override
  public Class<ContainerSplitterStageConfig> getStageConfigClass() {
    return ContainerSplitterStageConfig.class;
  }

  public Map<String, Object> getSplitterConfig(ContainerSplitterStageConfig config) {
    // A null result makes ContainerSplitter use all of its defaults.
    if (!config.hasSplitterConfig()) {
      return null;
    }

    Map<String, Object> cfg = new HashMap<>();

    // These keys are the same strings as ContainerSplitter's own constants, so setConfig reads
    // them directly.
    cfg.put(ContainerSplitterStageConfig.SPLITTER_ARCHIVE_MIN_SIZE, config.getArchiveMinSize());
    cfg.put(ContainerSplitterStageConfig.SPLITTER_FIELD_NAMES, config.getFieldNames());
    cfg.put(ContainerSplitterStageConfig.SPLITTER_HEADER_LINE, config.isHeaderLine());
    cfg.put(ContainerSplitterStageConfig.SPLITTER_COMMENT, config.getComment());
    cfg.put(ContainerSplitterStageConfig.CSV_DELIMITER, config.getCsvDelimiter());
    cfg.put(ContainerSplitterStageConfig.CSV_FORMAT, config.getCsvFormat());

    return cfg;
  }


}
