/*
 * Describes a logging data source type: it adds a schema with a required Logstash configuration
 * and a buffer size, and validates a source by running the parent checks before its own
 * configuration check.
 */
package com.ixsadex.connectors.logstash;

import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceType;

import java.util.List;

public class LogstashType extends DataSourceType {

  public static final String LOGSTASH_CONFIGIGURATION = "Logstash Configuration";
  public static final String BUFFER_SIZE = "buffer_size";

  protected LogstashType() {
    super("Logging", "Use LogStash to parse log files", "Logstash");
  }

  protected LogstashType(String description) {
    super("Logging", description, "Logstash");
  }

  /**
   * Requires the configuration to be a string of at least one character, and gives the buffer size
   * as a string with a default of "10".
   */
  protected void addConnectorSpecificSchema() {
    schema.withRequired(LOGSTASH_CONFIGIGURATION);
    schema.withProperty(LOGSTASH_CONFIGIGURATION, StringType.create()
      .withDescription("Logstash configuration")
      .withMinLength(1)
      .withHints("code", "javascript"));

    schema.withProperty(BUFFER_SIZE, StringType.create()
      .withTitle("Buffer size")
      .withDefaultValue("10"));
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    // Returns the parent's errors unchanged, so the configuration check runs only when the parent
    // reports none.
    if (!errors.isEmpty()) return errors;

    String configuration = ds.getString(LOGSTASH_CONFIGIGURATION);
    if (configuration == null || configuration.isEmpty()) {
      // Passes the rejected value along, and that value may be null.
      errors.add(new ValidationError(LOGSTASH_CONFIGIGURATION, configuration, "value.not.allowed"));
    }

    return errors;
  }
}
