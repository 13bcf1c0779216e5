/*
 * Checks DataSourceTypeValidator with one registered type. validate either returns a copy with the
 * type's defaults filled in, or throws a DataSourceValidationException whose errors the helper
 * collects by field into a sorted map. The tests cover defaults, reporting every error at once,
 * the type's required configuration property and the restriction to enabled types.
 */
package com.ixsadex.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.logstash.LogstashType;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The validation of data sources against their connector's types, as the connectors service does
 * it on create, update and validation: defaults filled in, every error listed by field.
 */
public class DataSourceValidationTest {

  private static DataSourceTypeValidator validator() {
    DataSourceTypeValidator validator = new DataSourceTypeValidator();
    // Registered under the type name that logstash() puts in each data source.
    validator.registerDataSourceType("logstash", new LogstashType() { });
    return validator;
  }

  private static DataSource logstash(String id, String pipeline, Object... properties) {
    Map<String, Object> props = new HashMap<>();
    // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
    // the missing value.
    for (int i = 0; i < properties.length; i += 2) {
      props.put((String) properties[i], properties[i + 1]);
    }
    return new DataSource(id, "lucid.logstash", "logstash", pipeline, null, props);
  }

  /** The errors of the data source, field to error. */
  private static Map<String, String> errors(DataSourceTypeValidator validator, DataSource ds) {
    try {
      validator.validate(ds);
      fail("valid: " + ds);
      // Never reached, because fail throws; the method still needs a return on this path.
      return null;
    } catch (DataSourceValidationException e) {
      // A TreeMap orders errors by field, so keySet and toString compare as fixed strings.
      Map<String, String> res = new TreeMap<>();
      for (ValidationError error : e.getErrors()) {
        res.put(error.field, error.error);
      }
      return res;
    }
  }

  @Test
  public void aValidDataSourceGetsTheTypesDefaultsInACopy() throws Exception {
    DataSource ds = logstash("logs", "default", "collection", "c1", "Logstash Configuration", "input { stdin {} }");
    DataSource valid = validator().validate(ds);
    // buffer_size comes from the type's defaults, as the string 10.
    assertEquals("10", valid.getProperty("buffer_size"));
    assertEquals("c1", valid.getCollection());
    // The input data source is left without the default.
    assertFalse(ds.getProperties().containsKey("buffer_size"));
  }

  @Test
  public void everyErrorIsListedByField() {
    // Three faults at once, the id, a null pipeline and an unknown property, and all three are
    // reported.
    Map<String, String> errors = errors(validator(), logstash("not valid!", null, "collection", "c1", "unknown", 1,
        "Logstash Configuration", "input {}"));
    assertEquals(errors.toString(), "[id, pipeline, properties.unknown]", errors.keySet().toString());
    assertEquals("value.required", errors.get("pipeline"));
    assertEquals("value.not.allowed", errors.get("properties.unknown"));

    // the type's required configuration
    errors = errors(validator(), logstash("logs", "default", "collection", "c1"));
    assertEquals(errors.toString(), "{properties.Logstash Configuration=value.required}", errors.toString());
  }

  @Test
  public void onlyTheEnabledTypesAreAccepted() {
    DataSourceTypeValidator validator = validator();
    // The pattern matches no registered type, so the type field is refused.
    validator.setEnabledTypes("other.*");
    assertEquals("value.not.allowed", errors(validator, logstash("logs", "default", "Logstash Configuration", "input {}")).get("type"));
  }
}
