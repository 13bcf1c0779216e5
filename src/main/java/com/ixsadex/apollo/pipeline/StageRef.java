package com.ixsadex.apollo.pipeline;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Stands in a pipeline for a stored stage config: {"type": "ref", "id": "stored-stage-id",
 * "skip": true, "stageParams": {"property": "value"}}. When the pipeline is built the stored config
 * is taken, with stageParams replacing its properties of the same name.
 */
@JsonTypeName("ref")
public class StageRef extends StageConfig {

  private final Map<String, Object> stageParams;

  @JsonCreator
  public StageRef(@JsonProperty("id") String id,
                  @JsonProperty("stageParams") Map<String, Object> stageParams) {
    // The id of the stored stage config this reference stands for.
    super(id);
    // A missing stageParams becomes an empty map, so no caller needs a null check. A given map is
    // kept as passed.
    this.stageParams = stageParams != null ? stageParams : Collections.<String, Object>emptyMap();
  }

  @JsonProperty("stageParams")
  public Map<String, Object> getStageParams() {
    return stageParams;
  }
}
