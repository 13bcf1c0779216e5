/*
 * Carries the settings of a CSV parsing stage, read from JSON through the annotated constructor
 * and written back through the matching getters. The constructor normalizes a few values: headers
 * becomes a read-only list or an empty one, and the three whitespace and empty-line flags fall
 * back to false, false and true when absent. Every other setting, inheritFields included, stays
 * null if omitted. copyWithNewDelimiter rebuilds the object through that same constructor, and
 * HeadersHandling maps the headersHandling key between lowercase JSON text and its enum constants.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.DefaultValue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.annotate.JsonValue;

@Annotations.Schema(type = "csv-parser",
        title = "CSV Parser",
        description = "This stage parses CSV content from a document field into new documents")
@JsonTypeName("csv-parser")
public class CsvParsingConfig extends StageConfig implements ParsingConfig {

  @Annotations.SchemaProperty(title = "Source Field", description = "The document field where the CSV content should be read from", defaultValue = "_raw_content_")
  private final String sourceField;

  @Annotations.SchemaProperty(title = "Inherit fields", description = "Should generated documents include the original document's fields", defaultValue = "false")
  private final Boolean inheritFields;


  /**
   * The schema requires at least one character here and for the delimiter, while quote,
   * quoteEscape and comment are limited to at most one; the constructor itself checks none of
   * these lengths.
   */
  @Annotations.SchemaProperty(title = "Line Separator", defaultValue = "\\n")
  @Annotations.StringProperty(minLength = 1)
  private final String lineSeparator;

  @Annotations.SchemaProperty(title = "Delimiter", defaultValue = ",")
  @Annotations.StringProperty(minLength = 1)
  private final String delimiter;

  @Annotations.SchemaProperty(title = "Quote character", defaultValue = "\"")
  @Annotations.StringProperty(maxLength = 1)
  private final String quote;

  /**
   * Character inside quotes used as an escape.
   */
  @Annotations.SchemaProperty(title = "Quote escape", defaultValue = "\"")
  @Annotations.StringProperty(maxLength = 1)
  private final String quoteEscape;

  @Annotations.SchemaProperty(title = "Headers Handling", defaultValue = "parse")
  private final HeadersHandling headersHandling;

  /**
   * Column headers.
   */
  @Annotations.SchemaProperty(title = "Set Headers")
  @Annotations.StringProperty
  private final List<String> headers;

  @Annotations.SchemaProperty(title = "Comment character", defaultValue = "#")
  @Annotations.StringProperty(maxLength = 1)
  private final String comment;

  @Annotations.SchemaProperty(title = "Null value", defaultValue = "<NULL>")
  private final String nullValue;

  @Annotations.SchemaProperty(title = "Empty value", defaultValue = "<EMPTY>")
  private final String emptyValue;

  @Annotations.SchemaProperty(title = "Ignore leading whitespaces", defaultValue = "false")
  private final Boolean ignoreLeadingWhitespaces;

  @Annotations.SchemaProperty(title = "Ignore trailing whitespace", defaultValue = "false")
  private final Boolean ignoreTrailingWhitespaces;

  @Annotations.SchemaProperty(title = "Skip empty lines", defaultValue = "true")
  private final Boolean skipEmptyLines;


  @JsonCreator
  public CsvParsingConfig(
          @JsonProperty("id") String id,
          @JsonProperty("sourceField") String sourceField,
          @JsonProperty("lineSeparator") String lineSeparator,
          @JsonProperty("delimiter") String delimiter,
          @JsonProperty("quote") String quote,
          @JsonProperty("quoteEscape") String quoteEscape,
          @JsonProperty("headersHandling") HeadersHandling headersHandling,
          @JsonProperty("headers") List<String> headers,
          @JsonProperty("comment") String comment,
          @JsonProperty("nullValue") String nullValue,
          @JsonProperty("emptyValue") String emptyValue,
          @JsonProperty("ignoreLeadingWhitespaces") @DefaultValue("false") Boolean ignoreLeadingWhitespaces,
          @JsonProperty("ignoreTrailingWhitespaces") @DefaultValue("false") Boolean ignoreTrailingWhitespaces,
          @JsonProperty("skipEmptyLines") @DefaultValue("true") Boolean skipEmptyLines,
          @JsonProperty("inheritFields") Boolean inheritFields

  ) {
    super(id);
    this.sourceField = sourceField;
    this.lineSeparator = lineSeparator;
    this.delimiter = delimiter;
    this.quote = quote;
    this.quoteEscape = quoteEscape;
    this.headersHandling = headersHandling;
    // Only null is replaced. A given list, even an empty one, is kept but wrapped, so getHeaders
    // returns a read-only view.
    if (headers != null) {
      this.headers = Collections.unmodifiableList(headers);
    } else {
      this.headers = Collections.emptyList();
    }
    this.comment = comment;
    this.nullValue = nullValue;
    this.emptyValue = emptyValue;
    // These ternaries are what give an omitted flag its default, matching the schema's
    // defaultValue. They also keep the fields non-null, so the primitive boolean getters below can
    // unbox them without a NullPointerException.
    this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces != null ? ignoreLeadingWhitespaces : false;
    this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces != null ? ignoreTrailingWhitespaces : false;
    this.skipEmptyLines = skipEmptyLines != null ? skipEmptyLines : true;
    // Unlike the flags above, inheritFields is left null when missing, and isInheritFields returns
    // it boxed, so callers must handle null.
    this.inheritFields = inheritFields;
  }

  /**
   * Passes every current setting back through the constructor with only the delimiter replaced, so
   * the copy gets the same normalization. id.orNull() unwraps the inherited optional id. The
   * headers list, already wrapped, is wrapped again rather than copied, so both objects share its
   * contents.
   */
  public CsvParsingConfig copyWithNewDelimiter(String newDelimiter) {
    return new CsvParsingConfig(id.orNull(), sourceField, lineSeparator, newDelimiter, quote, quoteEscape, headersHandling, headers, comment,
            nullValue, emptyValue, ignoreLeadingWhitespaces, ignoreTrailingWhitespaces, skipEmptyLines, inheritFields);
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

  @JsonProperty("lineSeparator")
  public String getLineSeparator() {
    return lineSeparator;
  }

  @JsonProperty("delimiter")
  public String getDelimiter() {
    return delimiter;
  }

  @JsonProperty("quote")
  public String getQuote() {
    return quote;
  }

  @JsonProperty("quoteEscape")
  public String getQuoteEscape() {
    return quoteEscape;
  }

  @JsonProperty("headersHandling")
  public HeadersHandling getHeadersHandling() {
    return headersHandling;
  }

  @JsonProperty("headers")
  public List<String> getHeaders() {
    return headers;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @JsonProperty("nullValue")
  public String getNullValue() {
    return nullValue;
  }

  @JsonProperty("emptyValue")
  public String getEmptyValue() {
    return emptyValue;
  }

  @JsonProperty("ignoreLeadingWhitespaces")
  public boolean isIgnoreLeadingWhitespaces() {
    return ignoreLeadingWhitespaces;
  }

  @JsonProperty("ignoreTrailingWhitespaces")
  public boolean isIgnoreTrailingWhitespaces() {
    return ignoreTrailingWhitespaces;
  }

  @JsonProperty("skipEmptyLines")
  public boolean isSkipEmptyLines() {
    return skipEmptyLines;
  }

  public enum HeadersHandling {
    DYNAMIC,
    IGNORE,
    PARSE;

    @JsonValue
    @Override
    public String toString() {
      // Serializes each constant as its lowercase name, so PARSE is written as parse, which
      // matches the schema's defaultValue.
      return super.toString().toLowerCase();
    }

    @JsonCreator
    public static HeadersHandling create(String value) {
      // Accepts any letter case by upper-casing before the lookup, so Parse or parse both give
      // PARSE. A name with no matching constant makes valueOf throw IllegalArgumentException, and
      // a null value throws NullPointerException at toUpperCase.
      return HeadersHandling.valueOf(value.toUpperCase());
    }
  }
}
