/*
 * Describes one aggregation job as a serializable descriptor. It says which signals to select
 * (types, query, time range, sort), how to group and aggregate them, and where output and roll-ups
 * go. Instances come either from JSON through the annotated constructor or from the nested
 * builder, which calls the same constructor, so copying and defaulting happen in one place. The
 * constructor turns null lists into empty ones and merges the "params" map and the "parameters"
 * key-value list into one string map, which getParameter reads. AggregationContext reads id,
 * signalTypes and the cacheSize parameter when an instance is set as its aggregation type.
 */
package com.ixsadex.apollo.aggregation;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.AggregatorConstants;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.ws.rs.DefaultValue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An Aggregation type is the descriptor from the API which tells the framework both <em>what</em> to
 * aggregation as well as <em>how</em> to aggregate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@Annotations.Schema(type = "aggregation-type", title = "The Aggregation information", description = "Provides details on how to create, run, update, delete an aggregation")
public class AggregationType implements Serializable {

  /** Aggregator instance configuration parameter for max number of elements in cache. */
  public static final String PARAM_CACHE_SIZE = "cacheSize";
  /**
   * Parameter key name; its value, like every parameter, is read back as a string through
   * getParameter.
   */
  public static final String TIMESTAMP_FIELD = "timestampField";

  protected final String type = "aggregation-type";

  /**
   * When signalTypes is empty, AggregationContext uses this id as its event type, so a null id
   * with no signal types leaves that event type null.
   */
  @Annotations.SchemaProperty(title = "Aggregation",
      required = false, description = "The unique id of the Aggregation instance.  If not set, then a UUID will be generated.")
  @Annotations.StringProperty(minLength = 1)
  public String id;

  /**
   * Never null after construction; an empty list makes getAggregationName emit "_any_" in place of
   * field names.
   */
  @Annotations.SchemaProperty(title = "Grouping Fields",
      required = false, description = "The fields to group on")
  public List<String> groupingFields;

  /**
   * Never null after construction. AggregationContext derives its event type from this list: an
   * empty list gives the id, one entry gives that entry, and several are joined with '|', e.g.
   * ["click", "view"] gives "click|view".
   */
  @Annotations.SchemaProperty(title = "Signal Types",
      required = false, description = "The signal types. If not set then any signal type is selected")
  public List<String> signalTypes;

  @Annotations.SchemaProperty(title = "Query",
      required = false, description = "The query to select the desired signals. If not set then '*:*' will be used, or equivalent.")
  @Annotations.StringProperty(minLength = 1)
  public String selectQuery;

  @Annotations.SchemaProperty(title = "Sort Criteria",
      required = false, description = "The criteria to sort on within a group. If not set then sort order is by id, ascending.")
  @Annotations.StringProperty(minLength = 1)
  public String sort;

  @Annotations.SchemaProperty(title = "Time Range",
      required = false, description = "The time range to select signals on")
  @Annotations.StringProperty(minLength = 1)
  public String timeRange;

  @Annotations.SchemaProperty(title = "Output Pipeline",
      required = false, description = "What pipeline to use to process the output. If not set"
          + " then '_aggregation_default' pipeline will be used.")
  @Annotations.StringProperty(minLength = 1)
  public String outputPipeline;
  
  @Annotations.SchemaProperty(title = "Rollup Pipeline",
      required = false, description = "Pipeline to use for processing results of roll-up."
          + " This is by default the same indexing pipeline used for processing the aggregation results.")
  @Annotations.StringProperty(minLength = 1)
  public String rollupPipeline;
  
  @Annotations.SchemaProperty(title = "Rollup Aggregator",
      required = false, description = "The aggregator to use when rolling up. If not set then the same aggregator"
          + " will be used for roll-up.")
  @Annotations.StringProperty(minLength = 1)
  public String rollupAggregator;

  @Annotations.SchemaProperty(title = "Output Collection",
      required = false, description = "The collection to write the aggregates to on output."
          + " This property is required if the selected output / rollup pipeline requires it (the default pipeline does).")
  @Annotations.StringProperty(minLength = 1)
  public String outputCollection;

  @Annotations.SchemaProperty(title = "Aggregator",
      required = false, description = "Aggregator implementation to use. This is either one of the symbolic names"
          + " (simple, click, em) or a fully-qualified class name of a class extending EventAggregator."
          + " If not set then 'simple' is used.")
  @Annotations.StringProperty(minLength = 1)
  public String aggregator;
  
  @Annotations.SchemaProperty(title = "Remove Source",
      required = false, defaultValue = "false",
      description = "If true, the processed source signals will be removed after aggregation. Default is false.")
  public boolean sourceRemove;
  
  @Annotations.SchemaProperty(title = "Catchup",
      required = false, defaultValue = "false",
      description = "If true, only aggregate the signals since the last time the job was successfully run."
          + " If there is a record of such previous run then this overrides the starting time of time range set"
          + " in 'timeRange' property."
      )
  public boolean sourceCatchup;
  
  @Annotations.SchemaProperty(title = "Rollup Output",
      required = false, defaultValue = "false",
      description = "Roll-up current results with all previous results for this aggregation id, which are available in"
        + " \"outputCollection\"."
      )
  public boolean outputRollup;
  
  /**
   * Never null after construction; the constructor copies the given list into a new LinkedList.
   */
  @Annotations.SchemaProperty(title = "Aggregates",
      required = false, description = "List of functions defining how to aggregate events with results.")
  public List<FunctionSpec> aggregates;
    
  /** Aggregation parameter map. */
  @JsonIgnore
  public Map<String, String> params;

  /**
   * Copies each incoming list and map into new containers rather than keeping the caller's
   * references, so later changes to a builder's lists do not alter this instance's lists. Defaults
   * are applied only after every field is assigned, because the rollupAggregator fallback reads
   * the already-set aggregator field.
   */
  @JsonCreator
  public AggregationType(
      @JsonProperty("id") String id,
      @JsonProperty("groupingFields") List<String> groupingFields,
      @JsonProperty("signalTypes") List<String> signalTypes,
      @JsonProperty("selectQuery") String selectQuery,
      @JsonProperty("sort") String sort,
      @JsonProperty("timeRange") String timeRange,
      @JsonProperty("outputPipeline") String outputPipeline,
      @JsonProperty("outputCollection") String outputCollection,
      @JsonProperty("rollupPipeline") String rollupPipeline,
      @JsonProperty("rollupAggregator") String rollupAggregator,
      @JsonProperty("aggregator") String aggregator,
      @JsonProperty("sourceRemove") @DefaultValue("false") boolean sourceRemove,
      @JsonProperty("sourceCatchup") @DefaultValue("true") boolean sourceCatchup,
      @JsonProperty("outputRollup") @DefaultValue("true") boolean outputRollup,
      @JsonProperty("aggregates") List<FunctionSpec> aggregates,
      @JsonProperty("params") Map<String, Object> params,
      @JsonProperty("parameters") List<KeyValue> parameters) {
    this.id = id;
    // Null becomes an empty list, which lets getAggregationName call groupingFields.isEmpty() and
    // lets AggregationContext call signalTypes.size() without null checks.
    this.groupingFields = new LinkedList<String>();
    if (groupingFields != null) {
      this.groupingFields.addAll(groupingFields);
    }
    this.signalTypes = new LinkedList<String>();
    if (signalTypes != null) {
      this.signalTypes.addAll(signalTypes);
    }
    this.selectQuery = selectQuery;
    this.sort = sort;
    this.timeRange = timeRange;
    this.outputPipeline = outputPipeline;
    this.outputCollection = outputCollection;
    this.aggregator = aggregator;
    this.sourceRemove = sourceRemove;
    this.outputRollup = outputRollup;
    this.rollupPipeline = rollupPipeline;
    this.rollupAggregator = rollupAggregator;
    this.sourceCatchup = sourceCatchup;
    // The "params" map goes in first and the "parameters" list second, so when both carry the same
    // key the value from "parameters" wins. Each "params" value is stringified, e.g. a JSON number
    // 500 for cacheSize is stored as "500" and later parsed back by AggregationContext.
    this.params = new HashMap<String, String>();
    if (params != null) {
      this.params.putAll(toStringMap(params));
    }
    if (parameters != null) {
      this.params.putAll(KeyValue.toMap(parameters));
    }
    this.aggregates = new LinkedList<FunctionSpec>();
    if (aggregates != null) {
      this.aggregates.addAll(aggregates);
    }
    // apply defaults
    if (this.outputPipeline == null) {
      this.outputPipeline = AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE; 
    }
    // Falls back to aggregator, which may itself be null, so rollupAggregator can still end up
    // null.
    if (this.rollupAggregator == null) {
      this.rollupAggregator = this.aggregator;
    }
    // The roll-up pipeline default is applied only when roll-up is enabled; with outputRollup
    // false, a null rollupPipeline stays null.
    if (this.outputRollup && this.rollupPipeline == null) {
      this.rollupPipeline = AggregatorConstants.AGGREGATOR_ROLLUP_PIPELINE;
    }
  }

  /**
   * Guava's Maps.transformValues returns a view that converts each value with toString when it is
   * read. The constructor copies that view at once with putAll, so each value is converted there a
   * single time.
   */
  protected static Map<String, String> toStringMap(@JsonProperty("params") Map<String, Object> params) {
    return Maps.transformValues(params, new Function<Object, String>() {
      @Nullable
      @Override
      public String apply(Object input) {
        return input.toString();
      }
    });
  }

  /**
   * Obtain a named parameter value.
   * @param key
   * @return
   */
  public @JsonIgnore String getParameter(String key) {
    // params is never null after construction. Values from "params" are stringified, so callers
    // parse numbers themselves.
    return params.get(key);
  }

  /**
   * (re)Set the value of a named parameter.
   * @param key
   * @param value
   * @return
   */
  public @JsonIgnore Object setParameter(String key, String value) {
    // Returns the previous value for the key, or null if there was none. The change is visible to
    // getParamMap callers and to getParameters on the next serialization.
    return params.put(key, value);
  }

  @Annotations.SchemaProperty(name = "parameters", title = "Parameters",
      required = false,
      description = "Other aggregation parameters (e.g. start / aggregate / finish scripts, " +
          "cache size, etc)."
  )
  @JsonProperty("parameters")
  public List<KeyValue> getParameters() {
    // Exposes params under "parameters", so serialized output goes back in through that
    // constructor argument rather than "params".
    return KeyValue.toKeyValues(params);
  }

  /**
   * @return map of aggregation parameters.
   */
  @JsonIgnore
  public Map<String, String> getParamMap() {
    // Returns the live internal map, not a copy, so writes through it change what getParameter and
    // getParameters see.
    return params;
  }

  public static AggregationTypeBuilder builder() {
    return new AggregationTypeBuilder();
  }

  @Override
  public String toString() {
    return "AggregationType [id=" + id + ", groupingFields=" + groupingFields
        + ", signalTypes=" + signalTypes + ", selectQuery=" + selectQuery
        + ", sort=" + sort + ", timeRange=" + timeRange + ", outputPipeline="
        + outputPipeline + ", rollupPipeline=" + rollupPipeline + ", rollupAggregator=" + rollupAggregator
        + ", outputCollection="
        + outputCollection + ", aggregator=" + aggregator + ", sourceRemove="
        + sourceRemove + ", sourceCatchup=" + sourceCatchup + ", outputRollup=" + outputRollup + ", aggregates=" + aggregates + ", params="
        + params + "]";
  }

  /**
   * Create a name of an aggregation of this instance. This combines the aggregator stage name with
   * a list of grouping fields.
   * @param aggregarStgName the name of the aggregator stage (may be null)
   * @param a the aggregation type
   * @return name of an aggregation
   */
  public static String getAggregationName(String aggregarStgName, AggregationType a) {
    // A null type yields the fixed name "?" instead of throwing.
    if (a == null) {
      return ("?");
    }
    // The stage name is concatenated as given. For example, stage "agg" with fields [user, query]
    // gives "agg@user-query", and with no fields it gives "agg@_any_".
    StringBuilder sb = new StringBuilder(aggregarStgName + "@");
    if (a.groupingFields.isEmpty()) {
      sb.append("_any_");
    }
    for (int i = 0; i < a.groupingFields.size(); i++) {
      if (i > 0) {
        sb.append('-');
      }
      sb.append(a.groupingFields.get(i));
    }
    return sb.toString();
  }


  /**
   * Collects values in fields and lists that the setters fill. build passes them all to the
   * AggregationType constructor, which copies them and applies the same defaults as JSON input.
   */
  public static class AggregationTypeBuilder {

    private String id;
    private List<String> groupingFields = new ArrayList<String>(2);
    private List<String> signalTypes = new ArrayList<String>(1);
    private String selectQuery;
    private String sort;
    private String timeRange;
    private String outputPipeline;
    private String outputCollection;
    private String rollupPipeline;
    private String rollupAggregator;
    private String aggregator;
    private boolean sourceRemove = false;
    /**
     * The builder defaults sourceCatchup and outputRollup to true. A built type therefore gets the
     * roll-up pipeline default unless setOutputRollup(false) is called.
     */
    private boolean sourceCatchup = true;
    private boolean outputRollup = true;
    private List<FunctionSpec> aggregates = new ArrayList<FunctionSpec>(1);
    /**
     * Parameters are gathered as key-value pairs and handed to the constructor's "parameters"
     * argument, while the "params" map argument is passed as null.
     */
    private List<KeyValue> params = new ArrayList<KeyValue>(1);

    public AggregationTypeBuilder setId(String id) {
      this.id = id;
      return this;
    }

    /**
     * Appends to any fields already added instead of replacing them; calling it twice with [a] and
     * then [b] yields [a, b]. setSignalTypes, setAggregates and both setParams overloads append in
     * the same way.
     */
    public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
      if (groupingFields != null) {
        this.groupingFields.addAll(groupingFields);
      }
      return this;
    }

    public AggregationTypeBuilder addGroupingField(String groupingField) {
      if (groupingField != null) {
        this.groupingFields.add(groupingField);
      }
      return this;
    }


    public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
      if (signalTypes != null) {
        this.signalTypes.addAll(signalTypes);
      }
      return this;
    }

    public AggregationTypeBuilder addSignalType(String eventType) {
      if (eventType != null) {
        this.signalTypes.add(eventType);
      }
      return this;
    }

    public AggregationTypeBuilder setSelectQuery(String selectQuery) {
      this.selectQuery = selectQuery;
      return this;
    }

    public AggregationTypeBuilder setSort(String sort) {
      this.sort = sort;
      return this;
    }

    public AggregationTypeBuilder setTimeRange(String timeRange) {
      this.timeRange = timeRange;
      return this;
    }

    public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
      this.outputPipeline = outputPipeline;
      return this;
    }

    public AggregationTypeBuilder setOutputCollection(String outputCollection) {
      this.outputCollection = outputCollection;
      return this;
    }
    
    public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
      this.rollupPipeline = rollupPipeline;
      return this;
    }
    
    public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
      this.rollupAggregator = rollupAggregator;
      return this;
    }

    public AggregationTypeBuilder setAggregator(String aggregator) {
      this.aggregator = aggregator;
      return this;
    }

    public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
      this.sourceRemove = sourceRemove;
      return this;
    }
    
    public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
      this.sourceCatchup = sourceCatchup;
      return this;
    }
    
    public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
      this.outputRollup = outputRollup;
      return this;
    }
    
    public AggregationTypeBuilder setAggregates(List<FunctionSpec> aggregates) {
      if (aggregates != null) {
        this.aggregates.addAll(aggregates);
      }
      return this;
    }
    
    public AggregationTypeBuilder addAggregate(FunctionSpec aggregate) {
      if (aggregate != null) {
        this.aggregates.add(aggregate);
      }
      return this;
    }
    
    public AggregationTypeBuilder setParams(List<KeyValue> params) {
      if (params != null) {
        this.params.addAll(params);
      }
      return this;
    }

    /**
     * Converts the map to key-value pairs and appends them to the list that reaches the
     * constructor as "parameters", not as "params".
     */
    public AggregationTypeBuilder setParams(Map<String, ?> params) {
      if (params != null) {
        this.params.addAll(KeyValue.toKeyValues(params));
      }
      return this;
    }

    /**
     * A null key is ignored without error; a null value is still added as a pair.
     */
    public AggregationTypeBuilder addParam(String key, String value) {
      if (key != null) {
        this.params.add(new KeyValue(key, value));
      }
      return this;
    }

    /**
     * Each call builds a new instance from the builder's current state. Because the constructor
     * copies the lists, the builder can be changed and built again without affecting instances
     * already built.
     */
    public AggregationType build() {
      return new AggregationType(id, groupingFields, signalTypes, selectQuery, sort,
          timeRange, outputPipeline, outputCollection, rollupPipeline, rollupAggregator, 
          aggregator, sourceRemove, sourceCatchup, outputRollup, aggregates, null, params);
    }
  }

}
