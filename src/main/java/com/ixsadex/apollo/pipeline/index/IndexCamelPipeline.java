/*
 * Wires the index flavour of the Camel pipeline: Guice injects every bound index stage, the shared
 * metric registry, the index stage config store and a Jackson mapper. The constructor hands these
 * to the base class together with IndexPipelineExchange as the exchange type. It also builds the
 * one Jackson data format for PipelineDocument that getDataFormat returns on every call. The
 * constructor does not call init; init runs only from the WhenReady hook. The public callback is a
 * ready-made StageCallback for callers that want a failing stage to stop the run.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.JacksonCamelDataFormat;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs pipeline documents through Camel-based index pipelines and single index stages.
 */
@Singleton
@AutoBindSingleton
public class IndexCamelPipeline extends AbstractCamelPipeline<PipelineDocument,
                                                              IndexPipelineExchange,
                                                              IndexStage<? extends StageConfig>> {

  private static final Logger LOG = LoggerFactory.getLogger(IndexCamelPipeline.class);

  /**
   * Returned both by getPipelineType here and by IndexStage, so the pipeline and every index stage
   * report the same type string.
   */
  public static final String INDEX_PIPELINE_TYPE = "index";

  /**
   * Logs stage events at debug level and rethrows stage errors, so a failing stage fails the whole
   * run and the caller gets the error.
   */
  public static final StageCallback<PipelineDocument> DEFAULT_CALLBACK = new StageCallback<PipelineDocument>() {

    @Override
    public void report(PipelineDocument document, String status, Stage stage, PipelineContext context, StageConfig stageConfig) {
      // The document is printed through its toString, so the line can be as long as the document
      // itself.
      LOG.debug("Stage " + stage + " reported " + status + ": " + document);
    }

    @Override
    public void onComplete(PipelineDocument document, Stage stage, PipelineContext context, StageConfig stageConfig) {
      LOG.debug("Stage " + stage + " completed");
    }

    @Override
    public void onError(PipelineDocument document, Stage stage, PipelineContext context, StageConfig stageConfig,
                        Exception exception) throws Exception {
      LOG.error("Stage " + stage + " had an error", exception);
      // The original exception object is rethrown unchanged after being logged with its stack
      // trace, so its type and message reach the caller as they were.
      throw exception;
    }
  };

  /**
   * Built once in the constructor from the injected mapper and shared by every call to
   * getDataFormat.
   */
  private final DataFormat dataFormat;

  @Inject
  public IndexCamelPipeline(Set<IndexStage<? extends StageConfig>> stages,
                            MetricRegistry globalMetricRegistry,
                            IndexStageConfigStore stageConfigStore,
                            ObjectMapper mapper) {
    // The base class gets the injected stage set, the exchange class and the config store; the
    // same mapper also backs the data format built on the next line.
    super(mapper, stages, IndexPipelineExchange.class, globalMetricRegistry, stageConfigStore);
    dataFormat = new JacksonCamelDataFormat(mapper, PipelineDocument.class);
  }

  /**
   * Starts Camel once the stage config store is ready, since stage references are read from it.
   */
  @WhenReady
  public void whenPipelineIsReady(IndexStageConfigStore stageConfigStore) throws Exception {
    init();
  }

  @Override
  public String getPipelineType() {
    return INDEX_PIPELINE_TYPE;
  }

  @Override
  public DataFormat getDataFormat() {
    return dataFormat;
  }

  @Override
  @PreDestroy
  public void close() throws Exception {
    // Overridden only to add PreDestroy, so the container calls the base class close at shutdown.
    super.close();
  }
}
