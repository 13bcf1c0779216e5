/*
 * Holds the facet stage's settings: a list of field facets, each naming a field and optional Solr
 * per-field facet options. Jackson builds the stage config through its annotated constructor and
 * each FacetFieldConfig through its own. It writes the stage list back through the getter and the
 * facet options straight from their public final fields, which carry the JSON names. No option
 * gets a default here, so what is sent depends only on what the JSON set.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Turns faceting on and adds field facets with their per-field options (f.&lt;field&gt;.facet.*).
 */
@JsonTypeName("facet")
@Annotations.Schema(type = "facet", title = "Facets", description = "Turns on faceting and sets the field facets")
public class FacetStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Field facets")
  private final List<FacetFieldConfig> fieldFacets;

  @JsonCreator
  public FacetStageConfig(@JsonProperty("id") String id,
                          @JsonProperty("fieldFacets") List<FacetFieldConfig> fieldFacets) {
    super(id);
    // An absent or null list becomes the immutable empty list, so the stage can loop without a
    // null check, and the config then adds no field facets.
    this.fieldFacets = fieldFacets != null ? fieldFacets : Collections.<FacetFieldConfig>emptyList();
  }

  @JsonProperty("fieldFacets")
  public List<FacetFieldConfig> getFieldFacets() {
    return fieldFacets;
  }

  /**
   * A field facet; the options left null are not sent.
   */
  public static class FacetFieldConfig {
    @Annotations.SchemaProperty(title = "Field", required = true)
    @JsonProperty("field")
    public final String field;

    @Annotations.SchemaProperty(title = "Prefix")
    @JsonProperty("prefix")
    public final String prefix;

    @Annotations.SchemaProperty(title = "Sort", description = "'count' or 'index'")
    @JsonProperty("sort")
    public final String sort;

    /**
     * Boxed types let null mean unset, distinct from 0 or false: a limit of 0 or a missing of
     * false is a real value and is sent, while null is left out.
     */
    @Annotations.SchemaProperty(title = "Limit")
    @JsonProperty("limit")
    public final Integer limit;

    @Annotations.SchemaProperty(title = "Offset")
    @JsonProperty("offset")
    public final Integer offset;

    @Annotations.SchemaProperty(title = "Minimum count")
    @JsonProperty("minCount")
    public final Integer minCount;

    @Annotations.SchemaProperty(title = "Count missing")
    @JsonProperty("missing")
    public final Boolean missing;

    /**
     * This is free text; the constructor does not check it against the values the description
     * names.
     */
    @Annotations.SchemaProperty(title = "Method", description = "'enum', 'fc' or 'fcs'")
    @JsonProperty("method")
    public final String method;

    @Annotations.SchemaProperty(title = "Enum cache minimum document frequency")
    @JsonProperty("enumCacheMinDf")
    public final Integer enumCacheMinDf;

    @Annotations.SchemaProperty(title = "Threads")
    @JsonProperty("threads")
    public final Integer threads;

    @JsonCreator
    public FacetFieldConfig(@JsonProperty("field") String field,
                            @JsonProperty("prefix") String prefix,
                            @JsonProperty("sort") String sort,
                            @JsonProperty("limit") Integer limit,
                            @JsonProperty("offset") Integer offset,
                            @JsonProperty("minCount") Integer minCount,
                            @JsonProperty("missing") Boolean missing,
                            @JsonProperty("method") String method,
                            @JsonProperty("enumCacheMinDf") Integer enumCacheMinDf,
                            @JsonProperty("threads") Integer threads) {
      // Every argument is stored as given, nulls included; field is not checked even though the
      // schema requires it.
      this.field = field;
      this.prefix = prefix;
      this.sort = sort;
      this.limit = limit;
      this.offset = offset;
      this.minCount = minCount;
      this.missing = missing;
      this.method = method;
      this.enumCacheMinDf = enumCacheMinDf;
      this.threads = threads;
    }
  }
}
