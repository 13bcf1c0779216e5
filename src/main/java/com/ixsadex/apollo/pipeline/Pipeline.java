/*
 * Holds a pipeline's id and its ordered stage configs as an immutable value, read from and written
 * to JSON through Jackson. The id is kept as an Optional but written as a plain "id" property that
 * may be null.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A pipeline definition: {"id": "default", "stages": [stage config, ...]}, the stages run in list
 * order.
 */
public class Pipeline {

  @JsonIgnore
  public final Optional<String> id;
  private final List<StageConfig> stages;

  @JsonCreator
  public Pipeline(@JsonProperty("id") String id,
                  @JsonProperty("stages") List<? extends StageConfig> stages) {
    this.id = Optional.fromNullable(id);
    // The list is copied and wrapped, so later changes to the caller's list don't reach it; a
    // missing "stages" becomes an empty list.
    this.stages = stages != null
        ? Collections.unmodifiableList(new ArrayList<StageConfig>(stages))
        : Collections.<StageConfig>emptyList();
  }

  @JsonProperty("id")
  public String getId() {
    return id.orNull();
  }

  @JsonProperty("stages")
  public List<StageConfig> getStages() {
    return stages;
  }

  /**
   * The same stages under another id.
   */
  public Pipeline newId(String newId) {
    return new Pipeline(newId, stages);
  }

  @Override
  public String toString() {
    return "Pipeline[id=" + id.orNull() + ", stages=" + stages + "]";
  }
}
