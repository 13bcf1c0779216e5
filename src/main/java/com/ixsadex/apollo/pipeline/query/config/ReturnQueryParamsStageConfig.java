/*
 * Holds only the stage id for the return-query-params stage, which has no settings of its own.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Adds the request's parameters to the response under "query-params".
 */
@JsonTypeName("return-query-params")
@Annotations.Schema(type = "return-query-params", title = "Return Query Parameters",
                    description = "Adds the query parameters to the response")
public class ReturnQueryParamsStageConfig extends StageConfig {

  /**
   * The creator binds only "id", since this stage has nothing else to configure.
   */
  @JsonCreator
  public ReturnQueryParamsStageConfig(@JsonProperty("id") String id) {
    super(id);
  }
}
