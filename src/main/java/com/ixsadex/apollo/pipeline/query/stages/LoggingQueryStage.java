/*
 * Reports the message to the callback at "info" level, then logs it as JSON through the injected
 * Jackson mapper. When the config is detailed, the pipeline context is serialized into the same
 * log line. The message is returned unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.LoggingQueryStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query stage which logs the message, and optionally the context.
 */
@Stage
public class LoggingQueryStage extends QueryStage<LoggingQueryStageConfig> {

  private final static Logger LOG = LoggerFactory.getLogger(LoggingQueryStage.class);

  private final ObjectMapper mapper;

  @Inject
  public LoggingQueryStage(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, LoggingQueryStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {

    // The report runs before serialization, so if writeValueAsString throws, the callback has
    // already seen the message.
    callback.report(message, "info", this, context, stageConfig);

    if (stageConfig.getDetailed()) {
      LOG.info("message: {}, context: {}", mapper.writeValueAsString(message), mapper.writeValueAsString(context));
    } else {
      LOG.info("message: {}", mapper.writeValueAsString(message));
    }

    return message;
  }

  @Override
  public Class<LoggingQueryStageConfig> getStageConfigClass() {
    return LoggingQueryStageConfig.class;
  }
}
