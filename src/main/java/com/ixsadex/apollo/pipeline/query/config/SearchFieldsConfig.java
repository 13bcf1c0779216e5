/*
 * Holds the search settings of a search-fields stage: paging, sort, the fields searched with their
 * boosts, the fields returned and a minimum-match string. Jackson reads it through the annotated
 * constructor, which replaces absent field lists with empty lists and keeps the scalar settings as
 * given, and writes it back through the getters. FieldAndBoost pairs a field name with an optional
 * boost.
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
 * Sets the fields searched (qf, with boosts) and returned (fl), paging (rows, start), sort and
 * minimum match of an edismax query. rows, start and sort are defaults the request may override.
 */
@JsonTypeName("search-fields")
@Annotations.Schema(type = "search-fields", title = "Search Fields",
                    description = "Sets the fields to search and to return, paging and sorting")
public class SearchFieldsConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Number of results", defaultValue = "10")
  private final Integer rows;

  @Annotations.SchemaProperty(title = "Start offset", defaultValue = "0")
  private final Integer start;

  @Annotations.SchemaProperty(title = "Sort", description = "Solr sort, e.g. 'price asc'")
  private final String sort;

  @Annotations.SchemaProperty(title = "Query fields")
  private final List<FieldAndBoost> queryFields;

  @Annotations.SchemaProperty(title = "Return fields")
  private final List<String> returnFields;

  @Annotations.SchemaProperty(title = "Minimum match", description = "edismax mm, e.g. '2<75%'")
  private final String minimumMatch;

  @JsonCreator
  public SearchFieldsConfig(@JsonProperty("id") String id,
                            @JsonProperty("rows") Integer rows,
                            @JsonProperty("start") Integer start,
                            @JsonProperty("sort") String sort,
                            @JsonProperty("queryFields") List<FieldAndBoost> queryFields,
                            @JsonProperty("returnFields") List<String> returnFields,
                            @JsonProperty("minimumMatch") String minimumMatch) {
    super(id);
    // rows, start, sort and minimumMatch get no default here, so an absent field stays null. As a
    // result, getRows and getStart can return null and must not be unboxed without a check.
    this.rows = rows;
    this.start = start;
    this.sort = sort;
    // Absent lists become empty lists, so getQueryFields and getReturnFields never return null and
    // can be looped over directly.
    this.queryFields = queryFields != null ? queryFields : Collections.<FieldAndBoost>emptyList();
    this.returnFields = returnFields != null ? returnFields : Collections.<String>emptyList();
    this.minimumMatch = minimumMatch;
  }

  @JsonProperty("rows")
  public Integer getRows() {
    return rows;
  }

  @JsonProperty("start")
  public Integer getStart() {
    return start;
  }

  @JsonProperty("sort")
  public String getSort() {
    return sort;
  }

  @JsonProperty("queryFields")
  public List<FieldAndBoost> getQueryFields() {
    return queryFields;
  }

  @JsonProperty("returnFields")
  public List<String> getReturnFields() {
    return returnFields;
  }

  @JsonProperty("minimumMatch")
  public String getMinimumMatch() {
    return minimumMatch;
  }

  /**
   * A field to search, with an optional boost: {"field": "title_txt", "boost": 2.0} gives qf
   * "title_txt^2.0".
   */
  public static class FieldAndBoost {
    /**
     * field is public and annotated, so Jackson writes it from the field itself, while boost goes
     * through its getter.
     */
    @Annotations.SchemaProperty(title = "Field", required = true)
    @JsonProperty("field")
    public final String field;

    @Annotations.SchemaProperty(title = "Boost")
    private final Double boost;

    @JsonCreator
    public FieldAndBoost(@JsonProperty("field") String field, @JsonProperty("boost") Double boost) {
      this.field = field;
      // boost is a boxed Double kept as given, so it is null when the JSON has no boost for the
      // field.
      this.boost = boost;
    }

    @JsonProperty("boost")
    public Double getBoost() {
      return boost;
    }
  }
}
