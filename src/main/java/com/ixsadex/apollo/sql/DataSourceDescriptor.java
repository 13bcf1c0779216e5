package com.ixsadex.apollo.sql;

/**
 * Where a JDBC connection goes: driver class, JDBC URL and credentials (which may be null).
 */
public class DataSourceDescriptor {
  /**
   * May be null or empty when the driver registers itself for the URL.
   */
  public final String driver;
  public final String connection;
  public final String username;
  public final String password;

  public DataSourceDescriptor(String driver, String connection, String username, String password) {
    this.driver = driver;
    this.connection = connection;
    this.username = username;
    this.password = password;
  }

  @Override
  public String toString() {
    // Leaves out the password.
    return "DataSourceDescriptor[driver=" + driver + ", connection=" + connection + ", username=" + username + "]";
  }
}
