/*
 * Describes a datasource configuration as a schema, then checks and completes `DataSource`
 * properties against it. The constructor builds `baseSchema` with the top-level configuration
 * fields. It nests `schema` inside as the "properties" object, then calls the subclass hook
 * `addConnectorSpecificSchema`, which can use the protected `add...Schema` helpers to append
 * shared field groups. `validate` checks the id, then runs the properties through
 * `SchemaValidator`, then looks for missing required keys and unknown keys. `cast` fills absent
 * properties with schema defaults.
 */
package com.ixsadex.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.connectors.db.impl.MapDbConnectorDb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Subclasses supply connector-specific fields only through `addConnectorSpecificSchema`;
 * everything else about the schema is shared here.
 */
public abstract class DataSourceType {

  protected static final String DS_ = "datasource.";
  public static final String CONSUMER_KEY = "consumer_key";
  public static final String CONSUMER_SECRET = "consumer_secret";
  public static final String ACCESS_TOKEN = "access_token";
  public static final String TOKEN_SECRET = "token_secret";

  public static final String SLEEP_AMOUNT = "sleep";

  public static final int DEFAULT_SLEEP = 10000;

  public static final long DEFAULT_MAX_DOCS = -1L;

  /**
   * Prepended to field names from the nested properties object so that error paths match the outer
   * schema, e.g. "crawl_depth" becomes "properties.crawl_depth".
   */
  public static final String PROPERTIES_PREFIX = "properties.";

  /**
   * One or more ASCII letters, digits, underscores or hyphens. It is applied both in the schema
   * for "id" and directly in `validate`.
   */
  public static final String ID_PATTERN = "^[a-zA-Z0-9_-]+$";

  private String dataSourceTypeTitle;
  /**
   * `baseSchema` holds `schema` by reference under "properties", so fields that subclasses add to
   * `schema` later also appear in what `getSchema` returns.
   */
  protected ObjectType baseSchema;
  protected ObjectType schema;

  /**
   * `transient` keeps the validator out of Java serialization of this object.
   */
  protected transient SchemaValidator sv = new SchemaValidator(new ObjectMapper());

  /**
   * Source of the default values used by the shared helper methods below.
   */
  protected Defaults defaults = Defaults.INSTANCE;

  protected DataSourceType(String category, String typeDescription, String title) {
    this.dataSourceTypeTitle = title;

    baseSchema = ObjectType.create();
    // The required list names "properties", but `validate` only checks properties against
    // `schema`. Apart from the id pattern, none of these top-level fields is checked there.
    baseSchema.withRequired("id", "connector", "type", "pipeline", "properties");
    baseSchema.withProperty("id",
            StringType.create().
                    withTitle("Datasource ID").
                    withDescription("Unique identifier of a datasource configuration.").
                    withMinLength(1).
                    withPattern(ID_PATTERN));

    baseSchema.withProperty("connector",
            StringType.create().
                    withTitle("Connector Type").
                    withDescription("Connector Type.").
                    withHints("hidden").
                    withMinLength(1));

    baseSchema.withProperty("type",
            StringType.create().
                    withTitle("Datasource Type").
                    withDescription("Datasource type supported by the selected connector type.").
                    withHints("hidden").
                    withMinLength(1));

    baseSchema.withProperty("pipeline",
            StringType.create().
                    withTitle("Pipeline ID").
                    withDescription("Identifier of an existing processing pipeline.").
                    withMinLength(1));

    baseSchema.withProperty("description",
            StringType.create().
                    withTitle("Description").
                    withDescription("Optional data source description."));

    // `category` and `typeDescription` from the constructor reach the schema only as default
    // values of these hidden, read-only fields.
    baseSchema.withProperty("category",
            StringType.create().
                    withTitle("Category").
                    withHints("hidden").
                    withHints("readonly").
                    withDefaultValue(category));

    baseSchema.withProperty("type_description",
            StringType.create().
                    withTitle("Type Description").
                    withHints("hidden").
                    withHints("readonly").
                    withDefaultValue(typeDescription));

    schema = ObjectType.create().withTitle("Properties").withDescription("Connector- and datasource-specific properties");

    // Attached while still nearly empty; this works because later `withProperty` calls mutate the
    // same `ObjectType` instance.
    baseSchema.withProperty("properties", schema);

    schema.withProperty("collection",
            StringType.create().
                    withTitle("Collection").
                    withDescription("Collection Name").
                    withHints("hidden")
         );

    // The field-mapping schema is generated from the `FieldMappingConfig` class itself, so changes
    // to that class change this part of the schema.
    ObjectType fieldMappingType = SchemaGenerator.processObject(FieldMappingConfig.class);
    schema.withProperty("initial_mapping", fieldMappingType.
                    withTitle("Initial Field-Mapping").
                    withDescription("Initial field-mapping to apply before documents are sent to the pipeline.").
                    withHints("advanced", "hidden")
    );

    ObjectType db = ObjectType.create().
            withTitle("Connector DB").
            withDescription("Type and properties for a ConnectorDB implementation to use with this datasource.").
            withHints("advanced", "hidden");

    // Within "db" only "type" is required, and it defaults to the `MapDbConnectorDb` class name.
    // The three boolean tracking flags default to false.
    db.withRequired("type");
    db.withProperty("type",
            StringType.create().
                    withTitle("Implementation Class Name").
                    withDescription("Fully qualified class name of ConnectorDb implementation.").
                    withMinLength(1).
                    withDefaultValue(MapDbConnectorDb.class.getName()));

    db.withProperty("inlinks",
            BooleanType.create().
                    withTitle("Process Inlinks?").
                    withDescription("Keep track of incoming links. This negatively impacts performance and size of DB.").
                    withDefaultValue(false));

    db.withProperty("aliases",
            BooleanType.create().
                    withTitle("Process Aliases?").
                    withDescription("Keep track of original URI-s that resolved to the current URI. This negatively impacts performance and size of DB.").
                    withDefaultValue(false));

    db.withProperty("inv_aliases",
            BooleanType.create().
                    withTitle("Process Inverted Aliases?").
                    withDescription("Keep track of target URI-s that the current URI resolves to. This negatively impacts performance and size of DB.").
                    withDefaultValue(false));

    schema.withProperty("db", db);

    // Called from the constructor, so the hook runs before the subclass's own field initializers
    // and constructor body. It may rely only on state set up here, such as `schema` and
    // `defaults`.
    addConnectorSpecificSchema();
  }

  /**
   * Serialized as "schema" but returns the full outer schema, not the nested properties schema.
   */
  @JsonProperty("schema")
  public ObjectType getSchema() {
    return baseSchema;
  }

  protected abstract void addConnectorSpecificSchema();

  public String getTitle() {
    return dataSourceTypeTitle;
  }

  /**
   * Default is a mapping built from three nulls; subclasses can override it to supply a real
   * initial mapping.
   */
  public FieldMappingConfig getInitialFieldMapping() {
    return new FieldMappingConfig(null, null, null);
  }

  /**
   * Errors accumulate in one list. Once the schema validator reports errors, or throws, the method
   * returns early. In that case the required-key and unknown-key checks are skipped, though an id
   * error found first stays in the result.
   */
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> res = new ArrayList<>();
    if (ds.getId() == null || !Pattern.matches(ID_PATTERN, ds.getId())) {
      res.add(new ValidationError("id", ds.getId(), "invalid id, value must match " + ID_PATTERN));
    }
    try {
      // Only the properties map is validated against the nested `schema`.
      ValidationResult vr = sv.validate(ds.getProperties(), schema);
      if (!vr.isValid()) {
        for (ValidationError err : vr.getErrors()) {
          ValidationError fieldError;
          // Each validator error is rebuilt with the "properties." prefix, and its exception is
          // carried over when one is present.
          if (err.exception.isPresent()) {
            fieldError = new ValidationError(PROPERTIES_PREFIX + err.field, err.value, err.error, err.exception.get());
          } else {
            fieldError = new ValidationError(PROPERTIES_PREFIX + err.field, err.value, err.error);
          }
          res.add(fieldError);
        }
        return res;
      }
    } catch (Exception e) {
      // A thrown exception becomes a single error under the field name "validation", with the
      // exception's text as its message.
      res.add(new ValidationError("validation", "value.not.allowed", e.toString()));
      return res;
    }
    // validate required properties
    if (schema.getRequired() != null) {
      // The required list may be null when nothing declared required properties. `containsKey`
      // treats a key mapped to null as present.
      for (String p : schema.getRequired()) {
        if (! ds.getProperties().containsKey(p)) {
          res.add(new ValidationError(PROPERTIES_PREFIX + p, null, "value.required"));
        }
      }
    }
    // disallow unknown properties
    Set<String> fields = new HashSet<>(ds.getProperties().keySet());
    // Every key the schema declares is removed from a copy of the property keys, so what remains
    // is unknown. For example, properties {collection, foo} leave "foo", which is reported as
    // "properties.foo" with "value.not.allowed".
    for (String p : schema.getProperties().keySet()) {
      fields.remove(p);
    }
    if (fields.size() > 0) {
      for (String f : fields) {
        res.add(new ValidationError(PROPERTIES_PREFIX + f, null, "value.not.allowed"));
      }
    }
    return res;
  }

  /**
   * A shared group for subclasses to call from their hook. It adds traversal depth, traversal
   * bounds, and include/exclude URI regex lists to the properties schema.
   */
  protected void addBoundaryLimitsSchema() {
    schema.withProperty("crawl_depth",
            IntegerType.create().
                    withTitle("Traversal Depth").
                    withDescription("Depth of traversal from the starting point. Default is -1 (unlimited).").
                    withDefaultValue(defaults.getLong(Defaults.Group.datasource, "crawl_depth")).withMinimum(-1L, false)
         );
    // The allowed "bounds" values are the `toString` of each `DataSourceConstants.Bounds`
    // constant, in declaration order. Adding an enum constant therefore widens what the schema
    // accepts.
    DataSourceConstants.Bounds[] boundVals = DataSourceConstants.Bounds.values();
    String[] boundNames = new String[boundVals.length];
    for (int i = 0; i < boundNames.length; i++) {
      boundNames[i] = boundVals[i].toString();
    }
    schema.withProperty("bounds",
            StringType.create().
                    withTitle("Traversal Boundaries").
                    withDescription("Traversal limits relative to the starting point. Default is 'tree'.").
                    withDefaultValue(defaults.getString(Defaults.Group.datasource, "bounds")).
                    withAllowedValues(boundNames)
            );
    // Each pattern must be a non-empty string. The regexes themselves are not compiled or checked
    // by this schema.
    schema.withProperty("include_paths",
            ArrayType.createStringArray(
                    StringType.create().
                            withTitle("Include Pattern").
                            withDescription("A Java regular expression pattern to match the resource URI").
                            withMinLength(1)).
                    withTitle("Include patterns").
                    withDescription("Only resource URI-s that match one or more of the include patterns will be processed."));
    schema.withProperty("exclude_paths",
            ArrayType.createStringArray(
                    StringType.create().
                            withTitle("Exclude Pattern").
                            withDescription("A Java regular expression pattern to match the resource URI").
                            withMinLength(1)).
                    withTitle("Exclude patterns").
                    withDescription("Resource URI-s that match one or more of the exclude patterns will be skipped."));
  }

  /**
   * The same default is read twice, so the description text and the actual default value stay in
   * step.
   */
  protected void addCommitSchema() {
    schema.withProperty("commit_on_finish",
            BooleanType.create().
                    withTitle("Commit on Finish?").
                    withDescription("Issue a commit command when job is finished. Default is " + defaults.getBoolean(Defaults.Group.datasource, "commit_on_finish") + ".").
                    withDefaultValue(defaults.getBoolean(Defaults.Group.datasource, "commit_on_finish"))
         );
  }

  /**
   * Marked "advanced"; its default also comes from the datasource group in `Defaults`.
   */
  protected void addVerifyAccessSchema() {
    schema.withProperty("verify_access",
            BooleanType.create().
                    withTitle("Verify Access?").
                    withDescription("Verify that the target system is accessible using this data source configuration.").
                    withDefaultValue(defaults.getBoolean(Defaults.Group.datasource, "verify_access")).
                    withHints("advanced")
         );
  }

  /**
   * Mutates the map returned by `ds.getProperties()` in place and returns the same `ds`. Only
   * top-level schema properties are considered, and values already present keep their type. For
   * example, a missing "crawl_depth" gets the `Defaults` value, while a missing "db" stays absent
   * because the "db" object itself has no default.
   */
  public DataSource cast(DataSource ds) {
    Map<String, Object> map = ds.getProperties();
    for (Map.Entry<String, AnyType> e : schema.getProperties().entrySet()) {
      Object value = map.get(e.getKey());
      // `map.get` returns null both for a missing key and for a key explicitly mapped to null, so
      // both are replaced by the default.
      if (value == null) {
        if (e.getValue().getDefaultValue() != null) {
          map.put(e.getKey(), e.getValue().getDefaultValue());
        }
      }
    }
    return ds;
  }

}
