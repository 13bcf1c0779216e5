/*
 * Holds, as an immutable value read from JSON, the settings of the advanced-boost query stage.
 * Jackson builds it through the annotated constructor, which fills defaults for the three string
 * choices when they are absent or null. The annotated getters write the same property names back,
 * so a config that is read and then written again keeps its shape, with the defaults now written
 * out. The nested ScaleRange is optional and is read the same way.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Boosts the documents listed (as document results with weights) in the context under key: each
 * becomes a boost function ("boost") or boost query ("bq") on boostFieldName, sent as request
 * parameters ("query-param") or as local params in front of q ("query-parser"). With a scale range
 * the weights are scaled into it.
 */
@JsonTypeName("advanced-boost")
@Annotations.Schema(type = "advanced-boost", title = "Advanced Boost",
                    description = "Boosts the documents listed in the pipeline context by their weights")
public class AdvancedBoostStageConfig extends StageConfig {

  /**
   * There is no default and no check in the constructor, so a config without key gets null here
   * even though the schema marks it required.
   */
  @Annotations.SchemaProperty(title = "Context key", required = true,
                              description = "Context key of the list of document results to boost")
  private final String key;

  /**
   * The schema allows only the two listed values, but the constructor does not check them, so any
   * other string passes through unchanged.
   */
  @Annotations.SchemaProperty(title = "Boosting method", defaultValue = "query-param")
  @Annotations.StringProperty(allowedValues = {"query-param", "query-parser"})
  private final String boostingMethod;

  @Annotations.SchemaProperty(title = "Boosting parameter", defaultValue = "boost")
  @Annotations.StringProperty(allowedValues = {"boost", "bq"})
  private final String boostingParam;

  @Annotations.SchemaProperty(title = "Boost field", defaultValue = "id")
  private final String boostFieldName;

  @Annotations.SchemaProperty(title = "Scale range")
  private final ScaleRange scaleRange;

  @JsonCreator
  public AdvancedBoostStageConfig(@JsonProperty("id") String id,
                                  @JsonProperty("key") String key,
                                  @JsonProperty("boostingMethod") String boostingMethod,
                                  @JsonProperty("boostingParam") String boostingParam,
                                  @JsonProperty("boostFieldName") String boostFieldName,
                                  @JsonProperty("scaleRange") ScaleRange scaleRange) {
    // The id goes to StageConfig; every other field is final and is set only here.
    super(id);
    this.key = key;
    this.boostingMethod = boostingMethod != null ? boostingMethod : "query-param";
    this.boostingParam = boostingParam != null ? boostingParam : "boost";
    this.boostFieldName = boostFieldName != null ? boostFieldName : "id";
    // Left null when absent; unlike the string settings, it gets no default.
    this.scaleRange = scaleRange;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("boostingMethod")
  public String getBoostingMethod() {
    return boostingMethod;
  }

  @JsonProperty("boostingParam")
  public String getBoostingParam() {
    return boostingParam;
  }

  @JsonProperty("boostFieldName")
  public String getBoostFieldName() {
    return boostFieldName;
  }

  @JsonProperty("scaleRange")
  public ScaleRange getScaleRange() {
    return scaleRange;
  }

  /**
   * The range weights are scaled into, the highest weight becoming scaleMax and the lowest
   * scaleMin.
   */
  public static class ScaleRange {
    @Annotations.SchemaProperty(title = "Minimum", required = true)
    private final Double scaleMin;

    @Annotations.SchemaProperty(title = "Maximum", required = true)
    private final Double scaleMax;

    @JsonCreator
    public ScaleRange(@JsonProperty("scaleMin") Double scaleMin, @JsonProperty("scaleMax") Double scaleMax) {
      this.scaleMin = scaleMin;
      this.scaleMax = scaleMax;
    }

    /**
     * Unboxes the Double field, so it relies on scaleMin having been given, as the schema
     * requires; a null scaleMin throws NullPointerException here, and the same holds for
     * getScaleMax.
     */
    @JsonProperty("scaleMin")
    public double getScaleMin() {
      return scaleMin;
    }

    @JsonProperty("scaleMax")
    public double getScaleMax() {
      return scaleMax;
    }
  }
}
