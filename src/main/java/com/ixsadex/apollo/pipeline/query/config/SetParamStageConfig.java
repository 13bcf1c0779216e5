package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Changes request parameters, each by its policy: replace (set as the only value), append (add a
 * value), default (set only if the request lacks it) or remove.
 */
@JsonTypeName("set-params")
@Annotations.Schema(type = "set-params", title = "Set Query Parameters",
                    description = "Sets, appends, defaults or removes query parameters")
public class SetParamStageConfig extends StageConfig {

  /**
   * Each entry changes one parameter by its own policy.
   */
  @Annotations.SchemaProperty(title = "Parameters")
  private final List<ParamAndValue> params;

  @JsonCreator
  public SetParamStageConfig(@JsonProperty("id") String id,
                             @JsonProperty("params") List<ParamAndValue> params) {
    super(id);
    // A missing list becomes an empty list, so no parameter is changed.
    this.params = params != null ? params : Collections.<ParamAndValue>emptyList();
  }

  @JsonProperty("params")
  public List<ParamAndValue> getParams() {
    return params;
  }

  public enum Policy {
    REPLACE, APPEND, DEFAULT, REMOVE;

    /**
     * Accepts names in any case, e.g. "append".
     */
    @JsonCreator
    public static Policy create(String value) {
      // Accepts "append", "Append" or "APPEND". A name that is not a constant throws
      // IllegalArgumentException from valueOf.
      return Policy.valueOf(value.toUpperCase());
    }

    @Override
    @JsonValue
    public String toString() {
      // Written in lower case, which create reads back, so a serialized policy round-trips.
      return super.toString().toLowerCase();
    }
  }

  /**
   * A parameter, its value and the policy to apply; a missing policy is "replace".
   */
  public static class ParamAndValue {
    @Annotations.SchemaProperty(title = "Parameter", required = true)
    @JsonProperty("key")
    public final String key;

    @Annotations.SchemaProperty(title = "Value")
    @JsonProperty("value")
    public final String value;

    @Annotations.SchemaProperty(title = "Policy", defaultValue = "replace")
    @JsonProperty("policy")
    public final Policy policy;

    @JsonCreator
    public ParamAndValue(@JsonProperty("key") String key,
                         @JsonProperty("value") String value,
                         @JsonProperty("policy") Policy policy) {
      this.key = key;
      this.value = value;
      // A missing policy becomes REPLACE, never null.
      this.policy = policy != null ? policy : Policy.REPLACE;
    }
  }
}
