/*
 * Holds the mail server address and login that Jackson fills from a configuration tagged "smtp".
 * The schema annotations give each field its title, default and bounds, and SMTPMessageService
 * reads the fields through the getters.
 */
package com.ixsadex.apollo.messaging.email;

import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The "smtp" message service: the mail server to send through, and the account to log in with
 * (none: no login; a message's "smtp.username"/"smtp.password" parameters take precedence).
 */
@Annotations.Schema(type = "smtp", title = "SMTP Message Service", description = "Sends messages as mail through an SMTP server")
@JsonTypeName("smtp")
public class SMTPConfiguration extends MessageServiceConfiguration {

  @Annotations.SchemaProperty(title = "Host", description = "Host name or address of the SMTP server", required = true)
  @Annotations.StringProperty(minLength = 1)
  @JsonProperty("host")
  private String host;

  /**
   * Starts at 25, the same as the schema default, so a configuration without port uses 25. The
   * schema limits the port to 1..65535.
   */
  @Annotations.SchemaProperty(title = "Port", defaultValue = "25")
  @Annotations.IntegerProperty(minimum = 1, maximum = 65535)
  @JsonProperty("port")
  private Integer port = 25;

  /**
   * Read only when a message carries no smtp.username. In that case the user name and the password
   * are both taken from here.
   */
  @Annotations.SchemaProperty(title = "User Name", description = "Account to log in with; none: no login")
  @JsonProperty("username")
  private String username;

  @Annotations.SchemaProperty(title = "Password")
  @JsonProperty("password")
  private String password;

  @JsonCreator
  public SMTPConfiguration() {
    // Passes the same type name that @JsonTypeName and the schema annotation use.
    super("smtp");
  }

  public String getHost() {
    return host;
  }

  /**
   * Unboxes port, which stays 25 unless the JSON sets it.
   */
  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
