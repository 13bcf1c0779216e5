/*
 * Holds the settings Jackson reads from a configuration tagged "slack": a required token and a Web
 * API base URL. The schema annotations add titles, the token's minimum length and the URL's
 * default.
 */
package com.ixsadex.apollo.messaging.slack;

import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The "slack" message service: the token of the Slack app or bot to post as, and the URL of
 * Slack's Web API.
 */
@Annotations.Schema(type = "slack", title = "Slack Message Service",
    description = "Posts messages to Slack channels (chat.postMessage of Slack's Web API)")
@JsonTypeName("slack")
public class SlackConfiguration extends MessageServiceConfiguration {

  /**
   * One constant serves as both the field's initial value and the schema default, so the two stay
   * the same.
   */
  public static final String DEFAULT_API_URL = "https://slack.com/api";

  @Annotations.SchemaProperty(title = "Token", description = "OAuth token of the Slack app or bot", required = true)
  @Annotations.StringProperty(minLength = 1)
  @JsonProperty("token")
  private String token;

  /**
   * A configuration without apiUrl keeps the default. A given value is taken as it is, with no
   * format check.
   */
  @Annotations.SchemaProperty(title = "API URL", description = "Base URL of Slack's Web API", defaultValue = DEFAULT_API_URL)
  @JsonProperty("apiUrl")
  private String apiUrl = DEFAULT_API_URL;

  @JsonCreator
  public SlackConfiguration() {
    super("slack");
  }

  public String getToken() {
    return token;
  }

  public String getApiUrl() {
    return apiUrl;
  }
}
