/*
 * Camel-backed pipeline for query traffic. It wires the injected set of query stages, metrics and
 * query stage config store into the shared base, and it serializes QueryRequestAndResponse with
 * Jackson. Initialization waits for the readiness hook, and close runs at container shutdown.
 * Callers either run a whole pipeline and take the resulting entity from the exchange, or run one
 * stage directly and receive its output through a QueryCollector.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.JacksonCamelDataFormat;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;
import java.util.Set;

import javax.annotation.PreDestroy;

import org.apache.camel.spi.DataFormat;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryCamelPipeline extends AbstractCamelPipeline<QueryRequestAndResponse,
                                                              QueryPipelineExchange,
                                                              QueryStage<? extends StageConfig>> {

  private static final Logger LOG = LoggerFactory.getLogger(QueryCamelPipeline.class);

  /**
   * Report and completion are only debug-logged. onError logs and rethrows the same exception, so
   * a stage failure reaches whoever sent the message instead of being swallowed.
   */
  public static final StageCallback<QueryRequestAndResponse> DEFAULT_CALLBACK = new StageCallback<QueryRequestAndResponse>() {

    @Override
    public void report(QueryRequestAndResponse entity,
                       String status,
                       Stage stage,
                       PipelineContext pipelineContext,
                       StageConfig stageConfig) {
      LOG.debug("Stage " + stage + " reported: " + entity);
    }

    @Override
    public void onComplete(QueryRequestAndResponse entity, Stage stage, PipelineContext pipelineContext, StageConfig stageConfig) {
      LOG.debug("Stage " + stage + " completed");
    }

    @Override
    public void onError(QueryRequestAndResponse entity,
                        Stage stage,
                        PipelineContext pipelineContext,
                        StageConfig stageConfig,
                        Exception exception) throws Exception {
      LOG.error("Stage " + stage + " had an error", exception);
      throw exception;
    }
  };

  /**
   * The same type string is returned by QueryStage.getPipelineType, which ties stages and pipeline
   * to one another.
   */
  public static final String QUERY_PIPELINE_TYPE = "query";

  private final DataFormat dataFormat;

  @Inject
  public QueryCamelPipeline(Set<QueryStage<? extends StageConfig>> stages,
                            MetricRegistry globalMetricRegistry,
                            QueryStageConfigStore stageConfigStore,
                            ObjectMapper mapper) {

    super(mapper, stages, QueryPipelineExchange.class, globalMetricRegistry, stageConfigStore);
    // Created once and returned from getDataFormat on every call; the class argument fixes the
    // Jackson target type to QueryRequestAndResponse.
    dataFormat = new JacksonCamelDataFormat(mapper, QueryRequestAndResponse.class);
  }

  @WhenReady
  public void whenPipelineIsReady(QueryStageConfigStore stageConfig) throws Exception {
    // Base initialization is held back until the readiness hook fires, not done in the
    // constructor.
    init();
  }

  @Override
  public String getPipelineType() {
    return QUERY_PIPELINE_TYPE;
  }

  @Override
  public DataFormat getDataFormat() {
    return dataFormat;
  }

  @Override
  @PreDestroy
  public void close() throws Exception {
    super.close();
  }

  public QueryRequestAndResponse sendQueryToPipeline(Pipeline pipeline,
                                                     QueryPipelineExchange ourExchange,
                                                     Map<String, Object> requestParams) throws Exception {

    QueryPipelineExchange exOut = super.sendToPipeline(pipeline, ourExchange, requestParams);
    // The final entity is taken from the exchange returned by the base send, not from the exchange
    // that was passed in.
    QueryRequestAndResponse out = exOut.next();

    return out;
  }

  /**
   * Runs a single stage outside any pipeline. A fresh collector per call captures what the stage
   * writes, and DEFAULT_CALLBACK makes stage errors propagate.
   */
  public QueryRequestAndResponse sendQueryToStage(QueryStage<StageConfig> stage,
                                                  StageConfig stageConfig,
                                                  QueryRequestAndResponse message,
                                                  Map<String, Object> requestParams) throws Exception {

    QueryCollector collector = new QueryCollector();
    super.sendToStage(stage, stageConfig, message, DEFAULT_CALLBACK, requestParams, collector);
    // QueryStage.process always writes its result, so an absent message here means the stage
    // returned null.
    if (collector.getMessage().isPresent()) {
      return collector.getMessage().get();
    } else {
      throw new RuntimeException("Expected to get a QueryRequestAndResponse response, saw none");
    }
  }

}
