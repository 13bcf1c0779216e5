/*
 * Read-only record that a DataSourceManager hands to its listeners: type and status are plain
 * strings, filled by fireListeners from the nested Type and Status enums, with an optional message
 * and data source.
 */
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

/**
 * DataSourceManager events. An event includes an event type, status message,
 * and an optional DataSource where appropriate.
 */
public class DataSourceEvent {
  
  protected DataSource ds;
  protected String type;
  protected String status;
  protected String msg;
  
  public enum Type {ADD, UPDATE, REMOVE};
  
  public enum Status {OK, FAIL, EXCEPTION};
  
  /**
   * Leaves the message null.
   */
  public DataSourceEvent(String type, String status, DataSource ds) {
    this(type, status, null, ds);
  }
  
  public DataSourceEvent(String type, String status, String msg, DataSource ds) {
    this.type = type;
    this.status = status;
    this.msg = msg;
    this.ds = ds;
  }
  
  public String getType() {
    return type;
  }
  
  public String getStatus() {
    return status;
  }
  
  public String getMessage() {
    return msg;
  }
  
  public DataSource getDataSource() {
    return ds;
  }
  
  @Override
  public String toString() {
    return "type=" + type + ",status=" + status + ",msg=" + msg + ",ds=" + ds;
  }

}
