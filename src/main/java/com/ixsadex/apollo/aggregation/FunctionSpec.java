/*
 * Describes one aggregation as Jackson-bound, serializable data: a function type name, the source
 * fields, a single target field, and free-form parameters. Jackson builds the object through the
 * @JsonCreator constructor, which merges the "params" map and the "parameters" key-value list into
 * one private map. On output, that map appears only as the "parameters" list. AggregatorFunction
 * reads the map through getParams and may overwrite targetField when it is null.
 */
package com.ixsadex.apollo.aggregation;

import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/** Specifies an aggregation operation */
@Annotations.Schema(type = "function-spec", title = "An Aggregation function", description = "Defines an operation to do to the events")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionSpec implements Serializable {
	public static final String NOOP="noop";
	@Annotations.SchemaProperty(title = "Type",
                          required = true,
                          description = "The function type defining how to aggregate events with results")
	public String type; //the function name
	
	@Annotations.SchemaProperty(title = "Source fields",
			description = "The fields that the function will read from")
	public List<String> sourceFields;

	@Annotations.SchemaProperty(title = "Target fields",
			description = "The fields that the function will write to")
	public String targetField;
	
	@JsonIgnore
	private Map<String,Object> paramMap;

    @JsonCreator 
    public FunctionSpec(@JsonProperty("type")String type,
                        @JsonProperty("sourceFields") List<String> sourceFields,
                        @JsonProperty("targetField") String targetField,
                        @JsonProperty("params") Map<String,Object> params,
                        @JsonProperty("parameters") List<KeyValue> parameters) {
		this.type = type;
		if (sourceFields!=null) {
			// The list is wrapped as an unmodifiable view, and null becomes an empty list, so the
			// constructors never leave sourceFields null.
			this.sourceFields = Collections.unmodifiableList(sourceFields); 
		} else {
			this.sourceFields = Collections.emptyList();
		}
		this.targetField = targetField;
		// Entries are copied into a new map, so later changes made through getParams do not reach
		// the caller's map.
		this.paramMap = new HashMap<String,Object>();
		if (params!=null) this.paramMap.putAll(params);
        // The list is merged after the map, so for a key present in both, the "parameters" value
        // wins.
        if (parameters!=null) this.paramMap.putAll(KeyValue.toMap(parameters));
	}

    @JsonIgnore
	public FunctionSpec(String type, List<String> sourceFields, String targetField, Map<String,Object> params) {
		this.type = type;
		if (sourceFields!=null) {
			this.sourceFields = Collections.unmodifiableList(sourceFields); 
		} else {
			this.sourceFields = Collections.emptyList();
		}
		this.targetField = targetField;
		this.paramMap = new HashMap<String,Object>();
		if (params!=null) this.paramMap.putAll(params);
	}

    @JsonIgnore
	public FunctionSpec(String type, List<String> sourceFields, String targetField) {
		this(type,sourceFields,targetField,null,null);
	}

    @JsonIgnore
    public Map<String,Object> getParams() {
        return paramMap;
    }

    /**
     * The parameter map is serialized only through this key-value view, because the map field and
     * getParams are both ignored by Jackson.
     */
    @JsonProperty("parameters")
    @Annotations.SchemaProperty(title = "Parameters", description = "Other parameters specific to individual functions")
    public List<KeyValue> getParameters() { return KeyValue.toKeyValues(paramMap); }


	@Override
	public String toString() {
		return "FuncSpec [type=" + type + ", sourceFields="
				+ sourceFields + ", targetField=" + targetField + ", params="
				+ paramMap + "]";
	}
}
