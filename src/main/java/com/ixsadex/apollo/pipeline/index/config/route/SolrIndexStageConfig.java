/*
 * Holds the settings of the solr-index stage. Jackson builds it through the annotated constructor,
 * and the two-argument shortcut forwards to the same constructor. The constructor fills in
 * defaults for null options, wraps the lists as read-only and derives a DateUtils from the
 * built-in common formats plus any custom dateFormats. That DateUtils is kept out of JSON and
 * rebuilt on each construction. ParamAndValue is a key/value pair for extra update request
 * parameters, with value-based equality.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("solr-index")
@Schema(type = "solr-index",
        title = "Solr Indexer",
        description = "This stage sends documents to Solr")
public class SolrIndexStageConfig extends StageConfig {
  @SchemaProperty(title = "Map to Solr schema",
                  defaultValue = "false")
  private final boolean enforceSchema;

  @SchemaProperty(title = "Additional date formats",
                  hints = "advanced")
  private final List<String> dateFormats;

  @SchemaProperty(title = "Additional update request parameters",
                  hints = "advanced")
  private final List<ParamAndValue> params;

  @SchemaProperty(title = "Buffer documents and send them to Solr in batches",
                  defaultValue = "false",
                  hints = "advanced")
  private final boolean bufferDocsForSolr;

  /**
   * Used only as the schema property name; the constructor and getter spell out the same key as a
   * literal.
   */
  private static final String UNMAPPED = "unmapped";
  @SchemaProperty(title = "Unmapped fields mapping",
                  name = UNMAPPED,
                  hints = "advanced")
  private final FieldMappingRule unmapped;

  /**
   * Derived from dateFormats in the constructor, so it is left out of JSON and rebuilt whenever
   * the config is read back.
   */
  @JsonIgnore
  private final DateUtils dateUtils;

  public SolrIndexStageConfig(String id,
                              Boolean enforceSchema) {
    // enforceSchema may be null here, and the main constructor turns that into true. This path
    // sets no custom formats, no params and no unmapped rule.
    this(id, enforceSchema, null, null, false, null);
  }

  @JsonCreator
  public SolrIndexStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("enforceSchema") Boolean enforceSchema,
                              @JsonProperty("dateFormats") List<String> dateFormats,
                              @JsonProperty("params") List<ParamAndValue> params,
                              @JsonProperty("bufferDocsForSolr") Boolean bufferDocsForSolr,
                              @JsonProperty("unmapped") FieldMappingRule unmapped) {
    super(id);
    // A null enforceSchema yields true, so configs that omit the key enforce the schema.
    if (enforceSchema != null) {
      this.enforceSchema = enforceSchema;
    } else {
      this.enforceSchema = true;
    }

    if (dateFormats != null) {
      // unmodifiableList gives a read-only view, not a copy. Callers cannot change the list
      // through the getter, but later changes to the passed list still show through.
      this.dateFormats = Collections.unmodifiableList(dateFormats);
    } else {
      this.dateFormats = Collections.emptyList();
    }

    if (params != null) {
      this.params = Collections.unmodifiableList(params);
    } else {
      this.params = Collections.emptyList();
    }

    this.unmapped = unmapped;

    if (bufferDocsForSolr == null) {
      this.bufferDocsForSolr = false;
    } else {
      this.bufferDocsForSolr = bufferDocsForSolr;
    }

    // Null and empty lists both take this branch, so an empty custom list behaves like no list at
    // all.
    if (dateFormats == null || dateFormats.isEmpty()) {
      dateUtils = new DateUtils(false);
    } else {
      // NOTE: merge our standard date formats with any custom formats sent in the solr index stage config
      List<String> formats = new ArrayList<>(DateUtils.COMMON_FORMATS);
      // Common formats come first and keep their order, and each custom format is appended once,
      // skipping any already present. For example, common [A, B] with custom [B, C, C] gives [A,
      // B, C].
      for (String format : dateFormats) {
        if (!formats.contains(format)) {
          formats.add(format);
        }
      }

      dateUtils = new DateUtils(formats);
    }
  }

  @JsonProperty("enforceSchema")
  public boolean getEnforceSchema() {
    return enforceSchema;
  }

  @JsonProperty("dateFormats")
  public List<String> getDateFormats() {
    return dateFormats;
  }

  @JsonProperty("params")
  public List<ParamAndValue> getParams() {
    return params;
  }

  @JsonProperty("bufferDocsForSolr")
  public boolean getBufferDocsForSolr() {
    return bufferDocsForSolr;
  }

  @JsonProperty("unmapped")
  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }

  public static class ParamAndValue {
    @SchemaProperty(title = "Parameter Name",
                    required = true)
    public final String key;

    @SchemaProperty(title = "Parameter Value")
    public final String value;

    @JsonCreator
    public ParamAndValue(@JsonProperty("key") String key,
                         @JsonProperty("value") String value) {
      this.key = key;
      this.value = value;
    }

    /**
     * Compares both fields in a null-safe way and requires the exact same class, so an instance of
     * a subclass never equals a plain ParamAndValue.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      ParamAndValue that = (ParamAndValue) o;

      if (key != null
          ? !key.equals(that.key)
          : that.key != null) {
        return false;
      }
      if (value != null
          ? !value.equals(that.value)
          : that.value != null) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      // Combines the fields as 31 * keyHash + valueHash, with null counting as 0, which keeps it
      // consistent with equals. For example, key null and value v gives v.hashCode().
      int result = key != null
          ? key.hashCode()
          : 0;
      result = 31 * result + (value != null
          ? value.hashCode()
          : 0);
      return result;
    }
  }
}
