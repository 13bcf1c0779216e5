/*
 * Holds the settings of a JSON parsing stage: the field to read, the path at which the content is
 * split into documents, the rules choosing which values become fields, and whether generated
 * documents inherit the original's fields. Jackson creates it, and each nested JsonMappingRule,
 * through annotated constructors. Each rule renders itself as a mapping string via
 * toSolrJsonMappingString.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(type = "json-parser",
        title = "JSON Parser",
        description = "This stage parses JSON content from a document field into new documents")
@JsonTypeName("json-parser")
public class JsonParsingConfig extends StageConfig implements ParsingConfig {

  @Annotations.SchemaProperty(title = "Source Field", description = "The document field where the JSON content should be read from", defaultValue = "_raw_content_")
  private final String sourceField;

  @Annotations.SchemaProperty(title = "Inherit fields", description = "Should generated documents include the original document's fields", defaultValue = "false")
  private final Boolean inheritFields;

  @Annotations.SchemaProperty(title = "JSON split point", required = true, defaultValue = "/")
  private final String splitPath;

  @Annotations.SchemaProperty(title = "JSON mapping rules")
  private final List<JsonMappingRule> mappingRules;


  @JsonCreator
  public JsonParsingConfig(
          @JsonProperty("id") String id,
          @JsonProperty("sourceField") String sourceField,
          @JsonProperty("splitPath") String splitPath,
          @JsonProperty("mappingRules") List<JsonMappingRule> mappingRules,
          @JsonProperty("inheritFields") Boolean inheritFields
  ) {
    super(id);
    this.sourceField = sourceField;
    // Stored as given, so it is null when the key is omitted, even though the schema marks it
    // required with default /.
    this.splitPath = splitPath;
    if (mappingRules != null) {
      this.mappingRules = Collections.unmodifiableList(mappingRules);
    } else {
      this.mappingRules = Collections.singletonList(new JsonMappingRule("/**", null));
    }
    this.inheritFields = inheritFields;
  }

  @Override
  @JsonProperty("sourceField")
  public String getSourceField() {
    return sourceField;
  }

  @Override
  @JsonProperty("inheritFields")
  public Boolean isInheritFields() {
    return inheritFields;
  }

  @JsonProperty("splitPath")
  public String getSplitPath() {
    return splitPath;
  }

  @JsonProperty("mappingRules")
  public List<JsonMappingRule> getMappingRules() {
    return mappingRules;
  }


  /**
   * A single extraction rule pairing a JSON path with an optional destination field.
   */
  public static class JsonMappingRule {

    @Annotations.SchemaProperty(title = "JSON path to extract", required = true)
    private final String path;

    @Annotations.SchemaProperty(title = "Destination field name", description = "If omitted, will default to the extracted JSON property")
    private final String field;

    @JsonCreator
    public JsonMappingRule(
            @JsonProperty("path") String path,
            @JsonProperty("field") String field
    ) {
      this.path = path;
      this.field = field;
    }

    @JsonProperty("path")
    public String getPath() {
      return path;
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    public String toSolrJsonMappingString() {
      // With no field, the bare path is returned. Otherwise field and path are joined by a colon,
      // so field title and path /doc/title give title:/doc/title.
      if (field == null) {
        return path;
      } else {
        return field + ":" + path;
      }
    }
  }
}
