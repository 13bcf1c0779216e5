package com.ixsadex.apollo.pipeline.index.config.filter;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Removes field values that are in an exclusion list, or drops the whole document for such a
 * value. The rules are checked in order for each value; the first rule whose list holds the value
 * decides.
 */
@JsonTypeName("exclusion-filter")
@Annotations.Schema(type = "exclusion-filter", title = "Exclusion Filter",
                    description = "Removes field values, or drops documents, whose values are in an exclusion list")
public class ExclusionListFilterConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Filters", required = true)
  private final List<ExclusionFilterRule> filters;

  @JsonCreator
  public ExclusionListFilterConfig(@JsonProperty("id") String id,
                                   @JsonProperty("filters") List<ExclusionFilterRule> filters) {
    super(id);
    // A missing list becomes an immutable empty list. The stage then filters nothing, callers
    // never see null, and adding to the returned list throws.
    this.filters = filters != null ? filters : Collections.<ExclusionFilterRule>emptyList();
  }

  @JsonProperty("filters")
  public List<ExclusionFilterRule> getFilters() {
    return filters;
  }

  /**
   * One rule: the field it applies to (name compared ignoring case), the excluded values (from the
   * resource at location, one a line, and from excludeValues), and whether a match drops the whole
   * document or only the value. With regexPattern, the value compared is the given group of the
   * pattern's last match in the field value.
   */
  public static class ExclusionFilterRule {

    @Annotations.SchemaProperty(title = "Source Field", required = true)
    private final String sourceField;

    @Annotations.SchemaProperty(title = "Exclusion List Resource",
                                description = "Id of the blob listing excluded values, one a line")
    private final String location;

    @Annotations.SchemaProperty(title = "Excluded Values")
    private final List<String> excludeValues;

    @Annotations.SchemaProperty(title = "Case Sensitive", defaultValue = "false")
    private final boolean caseSensitive;

    @Annotations.SchemaProperty(title = "Drop the Document", defaultValue = "false",
                                description = "Drop the whole document instead of the value")
    private final boolean skipDocument;

    /**
     * Null means the whole field value is compared against the list.
     */
    @Annotations.SchemaProperty(title = "Value Pattern",
                                description = "Compare a group of a pattern's match instead of the whole value")
    private final RegexPattern regexPattern;

    @JsonCreator
    public ExclusionFilterRule(@JsonProperty("sourceField") String sourceField,
                               @JsonProperty("location") String location,
                               @JsonProperty("excludeValues") List<String> excludeValues,
                               @JsonProperty("caseSensitive") Boolean caseSensitive,
                               @JsonProperty("skipDocument") Boolean skipDocument,
                               @JsonProperty("regexPattern") RegexPattern regexPattern) {
      this.sourceField = sourceField;
      this.location = location;
      // Stored as given and may be null when the rule lists no values inline, so readers must
      // allow for null.
      this.excludeValues = excludeValues;
      // Absent flags read as false. Unless told otherwise, a rule compares ignoring case and
      // removes only the matching value.
      this.caseSensitive = caseSensitive != null && caseSensitive;
      this.skipDocument = skipDocument != null && skipDocument;
      this.regexPattern = regexPattern;
    }

    @JsonProperty("sourceField")
    public String getSourceField() {
      return sourceField;
    }

    @JsonProperty("location")
    public String getLocation() {
      return location;
    }

    @JsonProperty("excludeValues")
    public List<String> getExcludeValues() {
      return excludeValues;
    }

    @JsonProperty("caseSensitive")
    public boolean getCaseSensitive() {
      return caseSensitive;
    }

    @JsonProperty("skipDocument")
    public boolean getSkipDocument() {
      return skipDocument;
    }

    @JsonProperty("regexPattern")
    public RegexPattern getRegexPattern() {
      return regexPattern;
    }
  }

  /**
   * A pattern and the group of its match to use.
   */
  public static class RegexPattern {

    @Annotations.SchemaProperty(title = "Pattern", required = true)
    private final Pattern pattern;

    @Annotations.SchemaProperty(title = "Group", defaultValue = "0")
    private final Integer group;

    @JsonCreator
    public RegexPattern(@JsonProperty("pattern") Pattern pattern,
                        @JsonProperty("group") Integer group) {
      this.pattern = pattern;
      // A missing group becomes 0, the whole match, which is what lets getGroup unbox it without a
      // null check.
      this.group = group != null ? group : 0;
    }

    @JsonProperty("pattern")
    public Pattern getPattern() {
      return pattern;
    }

    @JsonProperty("group")
    public int getGroup() {
      return group;
    }
  }
}
