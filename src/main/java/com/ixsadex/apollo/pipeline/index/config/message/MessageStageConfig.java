package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A stage that sends a message through the messaging service: its recipients, sender, subject and
 * body are StringTemplates rendered against the pipeline context and the message in the pipeline.
 * The messaging service's response is put in the context under responseKey, and true under
 * errorKey when sending failed.
 */
public abstract class MessageStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "To", description = "Recipients (mail addresses, Slack channels); each may be a StringTemplate")
  protected final List<String> to;

  @Annotations.SchemaProperty(title = "From", description = "Sender; may be a StringTemplate")
  protected final String from;

  @Annotations.SchemaProperty(title = "Subject", description = "May be a StringTemplate")
  protected final String subject;

  @Annotations.SchemaProperty(title = "Body", description = "May be a StringTemplate", required = true)
  protected final String body;

  @Annotations.SchemaProperty(title = "Error Key", description = "Context key set to true when sending failed",
      defaultValue = "messageError", hints = "advanced")
  protected final String errorKey;

  @Annotations.SchemaProperty(title = "Response Key", description = "Context key of the messaging service's response",
      defaultValue = "messageResponse", hints = "advanced")
  protected final String responseKey;

  protected MessageStageConfig(String id, List<String> to, String from, String subject, String body,
                               String errorKey, String responseKey) {
    super(id);
    // From here on, every missing value gets a default, so the getters never return null. The
    // defaults are no recipients, empty templates, and the keys "messageError" and
    // "messageResponse", which match the schema defaults.
    this.to = to != null ? to : Collections.<String>emptyList();
    this.from = from != null ? from : "";
    this.subject = subject != null ? subject : "";
    // Even though the schema requires a body, a missing one still becomes an empty template here
    // instead of failing.
    this.body = body != null ? body : "";
    // Message stages in one pipeline share these context keys unless one of them is given another
    // name.
    this.errorKey = errorKey != null ? errorKey : "messageError";
    this.responseKey = responseKey != null ? responseKey : "messageResponse";
  }

  /**
   * The type of message (the message service) this stage sends.
   */
  @JsonIgnore
  public abstract String getSupportedType();

  @JsonProperty("to")
  public List<String> getTo() {
    return to;
  }

  @JsonProperty("from")
  public String getFrom() {
    return from;
  }

  @JsonProperty("subject")
  public String getMessageSubjectTemplate() {
    // This is the unrendered template, not the text that is sent.
    return subject;
  }

  @JsonProperty("body")
  public String getMessageBodyTemplate() {
    return body;
  }

  @JsonProperty("errorKey")
  public String getErrorKey() {
    return errorKey;
  }

  @JsonProperty("responseKey")
  public String getResponseKey() {
    return responseKey;
  }
}
