/*
 * Describes one field mapping as it appears in JSON, with a source, a target and an operation, and
 * compiles it on construction into a CompiledFieldMappingRule. Operation names are read in any
 * case and written back in lower case.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class FieldMappingRule {
    public enum Operation {
        COPY, MOVE, DELETE, SET, ADD, KEEP;

        @JsonCreator
        public static Operation create(String v) {
            // Upper-casing lets "Copy" and "copy" both map to COPY; an unknown name makes valueOf
            // throw IllegalArgumentException.
            return Operation.valueOf(v.toUpperCase());
        }

        @Override
        @JsonValue
        public String toString() {
            return super.toString().toLowerCase();
        }
    };

    @Annotations.SchemaProperty(title = "Source Field", required = true, description = "The source field to map from.")
    private final String source;

    @Annotations.SchemaProperty(title = "Target Field", description = "The field name, literal or String Template to use in the operation.")
    private final String target;

    @Annotations.SchemaProperty(title = "Mapping Type", defaultValue = "copy")
    private final Operation operation;


    /**
     * Null when compile rejected the rule, so callers of getCompiled must check for null.
     */
    @JsonIgnore
    private final CompiledFieldMappingRule compiled;

    @JsonCreator
    public FieldMappingRule(@JsonProperty("source") String source,
                            @JsonProperty("target") String target,
                            @JsonProperty("operation") Operation operation) {
        this.source = source;
        this.target = target;
        this.operation = operation;
        // Runs last, after all three fields are set, because compile reads them back through the
        // getters.
        this.compiled = CompiledFieldMappingRule.compile(this);
    }


    @JsonProperty("source")
    public String getSource() {
        return source;
    }


    @JsonProperty("target")
    public String getTarget() {
        return target;
    }


    @JsonProperty("operation")
    public Operation getOperation() {
        return operation;
    }


    public @JsonIgnore CompiledFieldMappingRule getCompiled() {
        return compiled;
    }

    @Override
    public String toString() {
        return "FieldMappingRule [source=" + source + ", target=" + target + ", operation=" + operation + ", compiled="
               + compiled + "]";
    }


}
