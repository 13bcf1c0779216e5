package com.ixsadex.apollo.component;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.index.config.transform.CompiledFieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;

/**
 * Fits documents to the Solr schema of a collection before they are indexed.
 */
@Singleton
public class SolrDocumentValidator {

  /**
   * Characters other than these are replaced by '_' in field names.
   */
  private static final Pattern UNSAFE_CHARS = Pattern.compile("[^A-Za-z0-9_.\\-]");

  private final SearchClusterComponent searchClusterComponent;
  /**
   * Schemas are read again after a few seconds, so schema changes are seen soon.
   */
  private final LoadingCache<String, Schema> schemas;

  @Inject
  public SolrDocumentValidator(SearchClusterComponent searchClusterComponent) {
    this.searchClusterComponent = searchClusterComponent;
    // Keyed by collection name. An entry is read on first use and read again on the first use
    // after 5 seconds. A failed read surfaces from schemas.get in validateDocument as an
    // ExecutionException.
    this.schemas = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build(new CacheLoader<String, Schema>() {
      @Override
      public Schema load(String collection) throws Exception {
        return readSchema(collection);
      }
    });
  }

  /**
   * Changes the document in place so Solr takes it: with fixUnsafeFieldNames, field names are made
   * safe first; a field the schema does not know is handled by the unmapped rule when it matches
   * (move or copy: its values go to the rule's target; delete: removed; keep: left as it is) and is
   * otherwise removed; values of date fields are written in Solr's date format, a field whose
   * values are no dates is removed. Returns an error for each change that loses or renames data.
   */
  public List<ValidationError> validateDocument(String collection, SolrInputDocument doc, DateUtils dateUtils,
                                                boolean fixUnsafeFieldNames, FieldMappingRule unmapped) throws Exception {
    List<ValidationError> errors = new ArrayList<>();
    if (fixUnsafeFieldNames) {
      // Names are made safe before any schema lookup, so renamed fields are checked against the
      // schema like the others.
      fixUnsafeFieldNames(doc, errors, true);
    }
    Schema schema = schemas.get(collection);
    CompiledFieldMappingRule rule = unmapped != null ? unmapped.getCompiled() : null;
    // Loops over a copy because fields are removed and added inside the loop; fields first added
    // during the loop are not visited.
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      String fieldName = name;
      // The rule only applies to names the schema doesn't know; known fields go straight to the
      // type check below.
      if (schema.getFieldType(name) == null && rule != null && rule.matches(name)) {
        if (rule.op == FieldMappingRule.Operation.KEEP) {
          // KEEP also skips the schema check and the date conversion, so the field reaches Solr
          // unchanged.
          continue;
        }
        if (rule.op == FieldMappingRule.Operation.DELETE) {
          doc.removeField(name);
          continue;
        }
        if (rule.op == FieldMappingRule.Operation.MOVE || rule.op == FieldMappingRule.Operation.COPY) {
          // MOVE and COPY both remove the source field and append its values to the target, after
          // any values the target already had. Only COPY reports the lost source name.
          SolrInputField field = doc.removeField(name);
          fieldName = rule.getResolvedTarget(name);
          for (Object value : field.getValues()) {
            doc.addField(fieldName, value);
          }
          if (rule.op == FieldMappingRule.Operation.COPY) {
            errors.add(new ValidationError(name, field.getValues(), "field.not.in.schema"));
          }
        }
      }
      // fieldName is now the original name or the rule's target. A target the schema doesn't know
      // is reported and removed like any unknown field.
      String type = schema.getFieldType(fieldName);
      if (type == null) {
        errors.add(new ValidationError(fieldName, doc.getFieldValues(fieldName), "field.not.in.schema"));
        doc.removeField(fieldName);
      } else if (schema.isDateType(type)) {
        // Without dateUtils the default parser is used.
        convertDates(doc.getField(fieldName), dateUtils != null ? dateUtils : DateUtils.getDefault(), doc, errors);
      }
    }
    return errors;
  }

  /**
   * Replaces the characters of field names that are not letters, digits, '_', '.' or '-' with '_'.
   * With rename the values move to the safe name, else the field is removed. Each such field is
   * added to errors when errors is not null.
   */
  public static void fixUnsafeFieldNames(SolrInputDocument doc, List<ValidationError> errors, boolean rename) {
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      // Example: "first name/x" becomes "first_name_x". When two names map to the same safe name,
      // or the safe name already exists, the values are appended under it.
      String safeName = UNSAFE_CHARS.matcher(name).replaceAll("_");
      if (!safeName.equals(name)) {
        SolrInputField field = doc.removeField(name);
        if (errors != null) {
          errors.add(new ValidationError(name, field.getValues(), rename ? "field.name.renamed" : "field.name.unsafe"));
        }
        if (rename) {
          for (Object value : field.getValues()) {
            doc.addField(safeName, value);
          }
        }
      }
    }
  }

  private static void convertDates(SolrInputField field, DateUtils dateUtils, SolrInputDocument doc, List<ValidationError> errors) {
    // Every value is parsed before the field is changed, so one bad value drops the whole field,
    // not just that value.
    List<Object> dates = new ArrayList<>(field.getValueCount());
    try {
      for (Object value : field.getValues()) {
        dates.add(DateUtils.solrFormat(dateUtils.parse(value)));
      }
    } catch (ParseException e) {
      errors.add(new ValidationError(field.getName(), field.getValues(), "invalid.date", e));
      doc.removeField(field.getName());
      return;
    }
    // One value stays a single value and several become a list. An empty field gets an empty list.
    // The boost is kept.
    field.setValue(dates.size() == 1 ? dates.get(0) : dates, field.getBoost());
  }

  private Schema readSchema(String collection) throws Exception {
    QueryRequest request = new QueryRequest(new ModifiableSolrParams());
    // The schema API returns the whole schema under "schema": field types, fields and dynamic
    // fields.
    request.setPath("/schema");
    Object schema = searchClusterComponent.getSolrServer(collection).request(request).get("schema");

    Map<String, String> typeClasses = new HashMap<>();
    for (Object fieldType : (List<?>) get(schema, "fieldTypes")) {
      typeClasses.put((String) get(fieldType, "name"), (String) get(fieldType, "class"));
    }
    Map<String, String> fields = new HashMap<>();
    for (Object field : (List<?>) get(schema, "fields")) {
      fields.put((String) get(field, "name"), (String) get(field, "type"));
    }
    List<String[]> dynamicFields = new ArrayList<>();
    for (Object field : (List<?>) get(schema, "dynamicFields")) {
      dynamicFields.add(new String[]{(String) get(field, "name"), (String) get(field, "type")});
    }
    // as in Solr, the longest matching pattern wins
    Collections.sort(dynamicFields, new Comparator<String[]>() {
      @Override
      public int compare(String[] a, String[] b) {
        // Example: "attr_*" (6 characters) sorts before "*_s" (3) and "*" (1), so getFieldType
        // tries it first. Patterns of equal length keep their order.
        return b[0].length() - a[0].length();
      }
    });
    return new Schema(typeClasses, fields, dynamicFields);
  }

  /**
   * A value of the response: Solr answers with maps or named lists depending on its version.
   */
  private static Object get(Object mapOrNamedList, String key) {
    if (mapOrNamedList instanceof NamedList) {
      return ((NamedList<?>) mapOrNamedList).get(key);
    }
    return ((Map<?, ?>) mapOrNamedList).get(key);
  }

  /**
   * The field names, dynamic field patterns and field type classes of a collection's schema.
   */
  private static class Schema {
    private final Map<String, String> typeClasses;
    private final Map<String, String> fields;
    private final List<String[]> dynamicFields;

    Schema(Map<String, String> typeClasses, Map<String, String> fields, List<String[]> dynamicFields) {
      this.typeClasses = typeClasses;
      this.fields = fields;
      this.dynamicFields = dynamicFields;
    }

    /**
     * The type of a field or of the dynamic field it matches ("*_s", "attr_*", "*"), null if none.
     */
    String getFieldType(String name) {
      String type = fields.get(name);
      if (type != null) {
        return type;
      }
      for (String[] dynamicField : dynamicFields) {
        String pattern = dynamicField[0];
        // Only a single leading or trailing '*' is handled. Example: "*_dt" matches "created_dt",
        // and "attr_*" matches "attr_color".
        if (pattern.equals("*")
            || (pattern.startsWith("*") && name.endsWith(pattern.substring(1)))
            || (pattern.endsWith("*") && name.startsWith(pattern.substring(0, pattern.length() - 1)))) {
          return dynamicField[1];
        }
      }
      return null;
    }

    boolean isDateType(String type) {
      String typeClass = typeClasses.get(type);
      // A type counts as a date type when its class name contains "Date". A type name missing from
      // the field types never counts.
      return typeClass != null && typeClass.contains("Date");
    }
  }
}
