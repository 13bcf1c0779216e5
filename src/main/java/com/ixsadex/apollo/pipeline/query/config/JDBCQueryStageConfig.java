/*
 * Holds the settings of a stage that reads rows with JDBC: how to load the driver and open the
 * connection, the statement with the keys whose values fill its placeholders, and where the read
 * columns go. Jackson builds it through the annotated constructor, which gives defaults to the key
 * list, prefix and join and leaves the other values null when absent. The annotated getters write
 * the same property names back.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Runs a prepared SQL statement, its "?" bound in order to the values named by
 * preparedStatementKeys (a context property, else a request parameter), and puts each column of
 * the rows read under prefix + column name: into the request as parameters when join is true,
 * else into the context.
 */
@JsonTypeName("jdbc")
@Annotations.Schema(type = "jdbc", title = "JDBC Lookup", description = "Adds the rows of a SQL query to the request or the context")
public class JDBCQueryStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "JDBC driver class", required = true)
  private final String driver;

  @Annotations.SchemaProperty(title = "JDBC URL", required = true)
  private final String connection;

  @Annotations.SchemaProperty(title = "User name")
  private final String username;

  @Annotations.SchemaProperty(title = "Password")
  private final String password;

  @Annotations.SchemaProperty(title = "Prepared statement", required = true)
  private final String preparedStatement;

  /**
   * Order matters: the first key supplies the first "?", the second key the next one. An absent
   * list becomes empty, which binds nothing.
   */
  @Annotations.SchemaProperty(title = "Statement parameter keys")
  private final List<String> preparedStatementKeys;

  /**
   * Becomes the empty string when absent, so column names are used as they are; with the prefix
   * "db_", a column "title" is stored as db_title.
   */
  @Annotations.SchemaProperty(title = "Prefix", description = "Put before each column name")
  private final String prefix;

  @Annotations.SchemaProperty(title = "Add to the request", defaultValue = "false",
                              description = "Add the columns to the request as parameters instead of to the context")
  private final boolean join;

  @Annotations.SchemaProperty(title = "Maximum rows", description = "All rows when not set")
  private final Integer rows;

  @Annotations.SchemaProperty(title = "Fetch size")
  private final Integer fetchSize;

  @JsonCreator
  public JDBCQueryStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("driver") String driver,
                              @JsonProperty("connection") String connection,
                              @JsonProperty("username") String username,
                              @JsonProperty("password") String password,
                              @JsonProperty("preparedStatement") String preparedStatement,
                              @JsonProperty("preparedStatementKeys") List<String> preparedStatementKeys,
                              @JsonProperty("prefix") String prefix,
                              @JsonProperty("join") Boolean join,
                              @JsonProperty("rows") Integer rows,
                              @JsonProperty("fetchSize") Integer fetchSize) {
    super(id);
    // The driver, connection and statement are stored without checks, even though the schema
    // requires them.
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
    this.preparedStatement = preparedStatement;
    this.preparedStatementKeys = preparedStatementKeys != null ? preparedStatementKeys : Collections.<String>emptyList();
    this.prefix = prefix != null ? prefix : "";
    // A null Boolean counts as false, so an absent join puts the columns into the context rather
    // than into the request.
    this.join = join != null && join;
    // rows and fetchSize stay null when absent; the schema reads a null rows as all rows.
    this.rows = rows;
    this.fetchSize = fetchSize;
  }

  @JsonProperty("driver")
  public String getDriver() {
    return driver;
  }

  @JsonProperty("connection")
  public String getConnection() {
    return connection;
  }

  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  @JsonProperty("preparedStatement")
  public String getPreparedStatement() {
    return preparedStatement;
  }

  @JsonProperty("preparedStatementKeys")
  public List<String> getPreparedStatementKeys() {
    return preparedStatementKeys;
  }

  @JsonProperty("prefix")
  public String getPrefix() {
    return prefix;
  }

  /**
   * Returns the primitive, never null, since the constructor already turned an absent join into
   * false.
   */
  @JsonProperty("join")
  public boolean isJoin() {
    return join;
  }

  @JsonProperty("rows")
  public Integer getRows() {
    return rows;
  }

  @JsonProperty("fetchSize")
  public Integer getFetchSize() {
    return fetchSize;
  }
}
