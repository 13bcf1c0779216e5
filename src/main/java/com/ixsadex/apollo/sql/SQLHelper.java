package com.ixsadex.apollo.sql;

import com.google.inject.Singleton;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC steps of the query stages: connecting, binding statement parameters from the pipeline, and
 * copying result rows into the request or the context.
 */
@Singleton
public class SQLHelper {

  /**
   * A new connection; the driver class is loaded first, so drivers that do not register themselves
   * through the service loader work too. The caller closes it.
   */
  public Connection getConnection(DataSourceDescriptor descriptor) throws ClassNotFoundException, SQLException {
    // Null or empty skips loading; DriverManager then finds a driver by the URL.
    if (descriptor.driver != null && !descriptor.driver.isEmpty()) {
      Class.forName(descriptor.driver);
    }
    // Null credentials are passed on as they are.
    return DriverManager.getConnection(descriptor.connection, descriptor.username, descriptor.password);
  }

  /**
   * Binds parameter i+1 to the value named by keys[i]: the context property of that name if there
   * is one, else the first value of the request parameter (null if neither).
   */
  public void bindStatement(PreparedStatement statement, List<String> keys, PipelineContext context,
                            QueryRequestAndResponse message) throws SQLException {
    for (int i = 0; i < keys.size(); i++) {
      String key = keys.get(i);
      // A context property wins even if its value is null, which then binds null rather than
      // falling back to the request.
      Object value = context.hasProperty(key) ? context.getProperty(key) : message.request.getFirstParam(key);
      // JDBC parameters count from 1; keys must have one entry per placeholder.
      statement.setObject(i + 1, value);
    }
  }

  /**
   * Reads at most rows rows; null or 0 and less reads all.
   */
  public void setRows(PreparedStatement statement, Integer rows) throws SQLException {
    if (rows != null && rows > 0) {
      // Rows past the limit are dropped without notice.
      statement.setMaxRows(rows);
    }
  }

  /**
   * A hint to the driver; null or 0 and less leaves the driver's default.
   */
  public void setFetchSize(PreparedStatement statement, Integer fetchSize) throws SQLException {
    if (fetchSize != null && fetchSize > 0) {
      statement.setFetchSize(fetchSize);
    }
  }

  /**
   * Adds each non-null column value of each row as a value of the request parameter prefix +
   * column label (so several rows give several values). Returns the number of rows read.
   */
  public long addResultsToRequest(ResultSet rs, String prefix, Request request) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    long rows = 0;
    while (rs.next()) {
      rows++;
      for (int c = 1; c <= meta.getColumnCount(); c++) {
        Object value = rs.getObject(c);
        if (value != null) {
          // Values are sent as their toString(), so dates and numbers take the driver's format.
          // Skipping nulls means values of different columns need not line up by row.
          request.addParam(prefix + meta.getColumnLabel(c), value.toString());
        }
      }
    }
    return rows;
  }

  /**
   * Sets the context property prefix + column label to the list of that column's values, one per
   * row read. Returns the number of rows read.
   */
  public long addResultsToContext(ResultSet rs, String prefix, PipelineContext context) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    List<List<Object>> columns = new ArrayList<>();
    // One list per column, column c at index c - 1.
    for (int c = 1; c <= meta.getColumnCount(); c++) {
      columns.add(new ArrayList<Object>());
    }
    long rows = 0;
    while (rs.next()) {
      rows++;
      for (int c = 1; c <= meta.getColumnCount(); c++) {
        // Nulls are kept so every list has one entry per row; 3 rows give 3-element lists.
        columns.get(c - 1).add(rs.getObject(c));
      }
    }
    for (int c = 1; c <= meta.getColumnCount(); c++) {
      // Set even when no row was read, to an empty list. Two columns with the same label leave the
      // later one's list.
      context.setProperty(prefix + meta.getColumnLabel(c), columns.get(c - 1));
    }
    return rows;
  }
}
