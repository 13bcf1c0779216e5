/*
 * Holds the settings of the tika-parser pipeline stage and builds them from JSON. Jackson calls
 * the static create factory. It turns the nested csvConfig node into a CsvParsingConfig and then
 * passes every value to the main constructor. The two deprecated constructors also lead into that
 * constructor, with fixed values for the newer options. The main constructor replaces each null
 * option with a default, so after construction every flag is a plain boolean and contentField
 * starts out non-null. getSourceField exposes contentField as the ParsingConfig source field.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

@Schema(type = "tika-parser",
        title = "Apache Tika Parser",
        description = "A stage that uses Apache Tika for parsing rich document formats like PDF, Word, etc.")
@JsonTypeName("tika-parser")
public class TikaParsingConfig extends StageConfig implements ParsingConfig {

  /**
   * These keys are the names used in the schema annotations below. create repeats the same strings
   * as literals in its JsonProperty annotations, so renaming a key means changing both places.
   */
  public static final String INCLUDE_IMAGES = "includeImages";
  public static final String FLATTEN_COMPOUND = "flattenCompound";
  public static final String ADD_FAILED_DOCS = "addFailedDocs";
  public static final String ADD_ORIGINAL_CONTENT = "addOriginalContent";
  public static final String CONTENT_FIELD = "contentField";
  /**
   * Field read for raw bytes when contentField is null or absent; it is also the schema default
   * shown for contentField.
   */
  public static final String DEFAULT_CONTENT_FIELD = "_raw_content_";
  public static final String RETURN_XML = "returnXml";
  public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";
  public static final String EXTRACT_OTHER_LINKS = "extractOtherLinks";
  public static final String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";

  /**
   * Keys for the CSV settings. csvParsing is a plain flag, while csvConfig holds a whole nested
   * object that create converts on its own.
   */
  public static final String CSV_CONFIG = "csvConfig";
  public static final String CSV_PARSING = "csvParsing";

  @SchemaProperty(title = "Include images",
                  name = INCLUDE_IMAGES,
                  defaultValue = "false")
  public boolean includeImages;

  @SchemaProperty(title = "Flatten compound documents",
                  name = FLATTEN_COMPOUND,
                  defaultValue = "false")
  public boolean flattenCompound;

  @SchemaProperty(title = "Add failed documents",
                  name = ADD_FAILED_DOCS,
                  defaultValue = "false")
  public boolean addFailedDocs;

  @SchemaProperty(title = "Add original document content (raw bytes)",
                  name = ADD_ORIGINAL_CONTENT,
                  defaultValue = "true")
  public boolean addOriginalContent;

  @SchemaProperty(title = "Field name where content (raw bytes) is expected",
                  name = CONTENT_FIELD,
                  defaultValue = DEFAULT_CONTENT_FIELD)
  public String contentField;

  @SchemaProperty(title = "Return parsed content as XML or HTML",
                  name = RETURN_XML,
                  defaultValue = "false")
  public boolean returnXml;

  @SchemaProperty(title = "Return original XML and HTML instead of Tika XML output",
                  name = KEEP_ORIGINAL_STRUCTURE,
                  defaultValue = "false")
  public boolean keepOriginalStructure;

  @SchemaProperty(title = "Extract XHTML links",
      name = EXTRACT_HTML_LINKS,
      description = "Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks, etc)",
      defaultValue = "true")
  public boolean extractHtmlLinks;

  @SchemaProperty(title = "Extract other links",
      name = EXTRACT_OTHER_LINKS,
      description = "Use regex-based heuristic extractor to collect likely links from plain text content in all fields.",
      defaultValue = "false")
  public boolean extractOtherLinks;

  @SchemaProperty(title = "Do CSV parsing",
                  name = CSV_PARSING,
                  defaultValue = "true")
  public boolean csvParsing;

  /**
   * Has no schema default and stays null when the JSON omits it, whatever csvParsing says;
   * csvParsing itself defaults to true.
   */
  @SchemaProperty(title = "Configuration for the CSV files parser",
                  name = CSV_CONFIG)
  public CsvParsingConfig csvConfig;

  /**
   * Built once by ObjectMapperFactory and shared by every create call to convert the csvConfig
   * node.
   */
  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  /**
   * Jackson entry point. Every option arrives boxed, so a missing JSON key shows up as null and
   * takes its default in the constructor. csvConfig arrives as a raw node because it needs its
   * type set before it is converted.
   */
  @JsonCreator
  public static TikaParsingConfig create(@JsonProperty("id") String id,
                                         @JsonProperty("includeImages") Boolean includeImages,
                                         @JsonProperty("flattenCompound") Boolean flattenCompound,
                                         @JsonProperty("addFailedDocs") Boolean addFailedDocs,
                                         @JsonProperty("addOriginalContent") Boolean addOriginalContent,
                                         @JsonProperty("contentField") String contentField,
                                         @JsonProperty("returnXml") Boolean returnXml,
                                         @JsonProperty("keepOriginalStructure") Boolean keepOriginalStructure,
                                         @JsonProperty("extractHtmlLinks") Boolean extractHtmlLinks,
                                         @JsonProperty("extractOtherLinks") Boolean extractOtherLinks,
                                         @JsonProperty("csvParsing") Boolean csvParsing,
                                         @JsonProperty("csvConfig") JsonNode csvConfig) {

    CsvParsingConfig csvParsingConfig = null;
    // When the key is absent the node is null, conversion is skipped and csvParsingConfig stays
    // null.
    if (csvConfig != null) {
      ((ObjectNode) csvConfig).put("type", getType(CsvParsingConfig.class));
      // convertValue maps the tagged node onto CsvParsingConfig through the shared mapper; a
      // conversion error propagates out of create.
      csvParsingConfig = mapper.convertValue(csvConfig, CsvParsingConfig.class);
    }

    // The converted object, or null, goes to the main constructor, which applies all the remaining
    // defaults.
    return new TikaParsingConfig(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField,
                                 returnXml, keepOriginalStructure, extractHtmlLinks, extractOtherLinks, csvParsing,
                                 csvParsingConfig);
  }

  /**
   * Main constructor. Each null Boolean falls back to the value in its ternary below, its schema
   * defaultValue.
   */
  public TikaParsingConfig(String id,
                           Boolean includeImages,
                           Boolean flattenCompound,
                           Boolean addFailedDocs,
                           Boolean addOriginalContent,
                           String contentField,
                           Boolean returnXml,
                           Boolean keepOriginalStructure,
                           Boolean extractHtmlLinks,
                           Boolean extractOtherLinks,
                           Boolean csvParsing,
                           CsvParsingConfig csvConfig) {

    super(id);

    // Each ternary unboxes only a non-null Boolean, so null input never causes a
    // NullPointerException. For example, includeImages null gives false, and Boolean.TRUE gives
    // true.
    this.includeImages = includeImages == null ? false : includeImages;
    this.flattenCompound = flattenCompound == null ? false : flattenCompound;
    this.addFailedDocs = addFailedDocs == null ? false : addFailedDocs;
    // addOriginalContent defaults to true when null.
    this.addOriginalContent = addOriginalContent == null ? true : addOriginalContent;
    // Only null is replaced by DEFAULT_CONTENT_FIELD; any non-null string is kept as given,
    // without checks.
    this.contentField = contentField != null ? contentField : DEFAULT_CONTENT_FIELD;
    this.returnXml = returnXml == null ? false : returnXml;
    this.keepOriginalStructure = keepOriginalStructure == null ? false : keepOriginalStructure;
    // A null extractHtmlLinks becomes true here, matching the schema default.
    this.extractHtmlLinks = extractHtmlLinks == null ? true : extractHtmlLinks;
    this.extractOtherLinks = extractOtherLinks == null ? false : extractOtherLinks;
    // A null csvParsing becomes true here, matching the schema default.
    this.csvParsing = csvParsing == null ? true : csvParsing;
    // Stored as passed, so it may be null even when csvParsing is true.
    this.csvConfig = csvConfig;
  }

  /**
   * @deprecated use {@link #create(String, Boolean, Boolean, Boolean, Boolean, String, Boolean, Boolean, Boolean, Boolean, Boolean, JsonNode)}
   */
  @Deprecated
  public TikaParsingConfig(String id,
                           Boolean includeImages,
                           Boolean flattenCompound,
                           Boolean addFailedDocs,
                           Boolean addOriginalContent,
                           String contentField,
                           Boolean returnXml,
                           Boolean keepOriginalStructure,
                           Boolean extractHtmlLinks) {

    // Passes true for extractOtherLinks, false for csvParsing and null for csvConfig. These fixed
    // values bypass the null defaults, so extractOtherLinks ends up true here, while a JSON config
    // that omits it gets false.
    this(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, returnXml,
        keepOriginalStructure, extractHtmlLinks, true, false, null);
  }

  /**
   * @deprecated use {@link #create(String, Boolean, Boolean, Boolean, Boolean, String, Boolean, Boolean, Boolean, Boolean, Boolean, JsonNode)}
   */
  @Deprecated
  public TikaParsingConfig(String id,
                           Boolean includeImages,
                           Boolean flattenCompound,
                           Boolean addFailedDocs,
                           Boolean addOriginalContent,
                           String contentField,
                           Boolean returnXml,
                           Boolean keepOriginalStructure) {
    // Works like the nine-argument form but also fixes extractHtmlLinks to true. That gives true,
    // true, false and null for the four newer settings.
    this(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, returnXml,
        keepOriginalStructure, true, true, false, null);
  }

  @Override
  @JsonIgnore
  public String getSourceField() {
    return contentField;
  }

  @Override
  public Boolean isInheritFields() {
    // Returns null for every instance.
    return null;
  }
}
