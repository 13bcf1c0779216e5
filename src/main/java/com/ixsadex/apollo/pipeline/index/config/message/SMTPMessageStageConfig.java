/*
 * Holds the settings of a pipeline stage that sends mail. The recipients, sender, subject, body
 * and result keys go to MessageStageConfig, and this class adds a login account and password taken
 * from the JSON properties smtpUser and smtpPassword. getSupportedType reports "smtp" as the kind
 * of message service the stage needs.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Sends a mail through the "smtp" message service, logging in as smtpUser when given (else as
 * the service's configured account).
 */
@JsonTypeName("smtp-message")
@Annotations.Schema(type = "smtp-message", title = "SMTP Message", description = "Sends a mail through the messaging service")
public class SMTPMessageStageConfig extends MessageStageConfig {

  /**
   * Stored exactly as given, with no default filled in here, so a missing property stays null.
   */
  @Annotations.SchemaProperty(title = "SMTP User", description = "Account to log in with; none: the service's")
  private final String smtpUser;

  @Annotations.SchemaProperty(title = "SMTP Password")
  private final String smtpPassword;

  /**
   * Jackson builds the config through this constructor, and any property absent from the JSON
   * arrives as null.
   */
  @JsonCreator
  public SMTPMessageStageConfig(@JsonProperty("id") String id,
                                @JsonProperty("to") List<String> to,
                                @JsonProperty("from") String from,
                                @JsonProperty("subject") String subject,
                                @JsonProperty("body") String body,
                                @JsonProperty("errorKey") String errorKey,
                                @JsonProperty("responseKey") String responseKey,
                                @JsonProperty("smtpUser") String smtpUser,
                                @JsonProperty("smtpPassword") String smtpPassword) {
    // The shared message settings are handled by the parent class; only the two login values are
    // kept here.
    super(id, to, from, subject, body, errorKey, responseKey);
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
  }

  @Override
  public String getSupportedType() {
    // This differs from the JSON type name "smtp-message". That name tags the stage config, while
    // this value names the service type.
    return "smtp";
  }

  @JsonProperty("smtpUser")
  public String getSmtpUser() {
    return smtpUser;
  }

  @JsonProperty("smtpPassword")
  public String getSmtpPassword() {
    return smtpPassword;
  }
}
