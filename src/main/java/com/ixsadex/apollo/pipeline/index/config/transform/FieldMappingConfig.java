/*
 * Holds a field-mapping stage's configuration as read from and written to JSON: an ordered list of
 * mapping rules plus an optional rule for fields that no mapping covers. Each rule compiles itself
 * when it is constructed, so this class only stores the rules and hands them out.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName("field-mapping")
@Annotations.Schema(type = "field-mapping", title = "Field Mapper",
                    description = "Add, copy, move, or delete fields on a document")
public class FieldMappingConfig extends StageConfig {
    private static final Logger LOG = LoggerFactory.getLogger(FieldMappingConfig.class);

    @Annotations.SchemaProperty(title = "Field Mappings")
    private final List<FieldMappingRule> mappings;

    private static final String UNMAPPED = "unmapped";
    @Annotations.SchemaProperty(title = "Unmapped fields mapping", name = UNMAPPED)
    private final FieldMappingRule unmapped;

    @JsonCreator
    public FieldMappingConfig(@JsonProperty("id") String id,
                              @JsonProperty("mappings") List<FieldMappingRule> mappings,
                              @JsonProperty("unmapped") FieldMappingRule unmapped) {
        super(id);
        // A missing mappings list becomes an empty list, so getMappings never returns null; a
        // supplied list is wrapped read-only.
        if (mappings != null) {
            this.mappings = Collections.unmodifiableList(mappings);
        } else {
            this.mappings = Collections.emptyList();
        }
        // Stays null when the unmapped key is absent from the JSON.
        this.unmapped = unmapped;
    }

    @JsonProperty("mappings")
    public List<FieldMappingRule> getMappings() {
        return mappings;
    }

    @JsonProperty(UNMAPPED)
    public FieldMappingRule getUnmapped() {
        return unmapped;
    }
}
