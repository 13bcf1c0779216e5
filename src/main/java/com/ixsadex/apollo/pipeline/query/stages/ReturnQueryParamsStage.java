/*
 * Adds the incoming request's query parameters to the pipeline response under the key
 * "query-params". If an earlier stage already produced a response with an appendable entity, the
 * parameters are appended to that entity in place and the same message is returned. If that entity
 * is not appendable, only an error line is printed. When there is no response yet, a new JSON
 * object holding just the parameters becomes the response.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.ReturnQueryParamsStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.solr.response.AppendableResponse;
import com.ixsadex.apollo.solr.response.JSONResponse;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.internal.util.collection.ImmutableMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class ReturnQueryParamsStage extends QueryStage<ReturnQueryParamsStageConfig>
{
  private final Logger LOG;
  /**
   * Name of the key under which the parameter multimap is appended to the response entity.
   */
  private final String RETURN_QP_NAME = "query-params";

  public ReturnQueryParamsStage()
  {
    LOG = LoggerFactory.getLogger(ReturnQueryParamsStage.class);
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, ReturnQueryParamsStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback)
      throws Exception
  {
    MultivaluedMap<String, String> queryParams = message.request.getParams();
    // Which branch runs depends only on whether an earlier stage has already set a response on the
    // message.
    if(message.response.isPresent()) {
      Response lastResponse = message.response.get();
      if(lastResponse.initialEntity instanceof AppendableResponse) {
        ((AppendableResponse)lastResponse.initialEntity).appendMultiMap(RETURN_QP_NAME, queryParams);
      } else
      {
        System.err.println("Could not add query params to Solr response since it is not appendable");
      }

      // The entity was changed in place, so the message itself is returned without building a new
      // response.
      return message;
    } else
    {
      // Starts from an empty JSON object, so the resulting body carries only the appended
      // "query-params" entry.
      JSONResponse json = JSONResponse.create("{}");
      json.appendMultiMap(RETURN_QP_NAME, queryParams);
      // The new response gets an empty, unmodifiable header map and keeps the message's existing
      // totalTime, because no Solr call was timed here.
      return message.withResponse((MultivaluedMap) new ImmutableMultivaluedMap<>(new MultivaluedHashMap()), json, message.totalTime);
    }
  }

  /**
   * Names the config type that process receives as its stageConfig argument.
   */
  public Class<ReturnQueryParamsStageConfig> getStageConfigClass() {
    return ReturnQueryParamsStageConfig.class;
  }
}
