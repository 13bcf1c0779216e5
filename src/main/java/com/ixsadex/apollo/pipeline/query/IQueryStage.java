package com.ixsadex.apollo.pipeline.query;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

/**
 * A query stage: takes the request (and any response so far) and returns the message to pass on.
 *
 * @param <E> the exchange type the stage reads from when run in a Camel route
 * @param <SC> the stage config type
 */
public interface IQueryStage<E, SC extends StageConfig> extends Stage<QueryRequestAndResponse, E, SC> {

  /**
   * The message's response is final, so a stage that answers returns the result of withResponse,
   * not the message it got.
   */
  QueryRequestAndResponse process(PipelineContext context,
                                  SC stageConfig,
                                  QueryRequestAndResponse message,
                                  StageCallback<QueryRequestAndResponse> callback) throws Exception;
}
