/*
 * Applies each configured parameter edit to the request in list order, so later entries see the
 * effect of earlier ones: for example, REMOVE then APPEND on the same key leaves only the appended
 * value.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SetParamStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

@Stage
public class SetQueryParamStage extends QueryStage<SetParamStageConfig> {

  public Class getStageConfigClass() {
    return SetParamStageConfig.class;
  }

  @Override
  public QueryRequestAndResponse process(final PipelineContext context, final SetParamStageConfig config, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
    for (SetParamStageConfig.ParamAndValue param : config.getParams()) {
      switch (param.policy) {
        case REPLACE:
          message.request.putSingleParam(param.key, param.value);
          break;
        case APPEND:
          message.request.addParam(param.key, param.value);
          break;
        // DEFAULT writes the value only when the request has no parameter under that key, so it
        // never overrides a value the caller sent.
        case DEFAULT:
          if (!message.request.hasParam(param.key)) {
            message.request.putSingleParam(param.key, param.value);
          }
          break;
        case REMOVE:
          message.request.removeParam(param.key);
      }
    }
    return message;
  }
}
