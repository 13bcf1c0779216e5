/*
 * Base listener for one connector: processEvent passes to filteredEvent only events whose data
 * source names this connector, dropping those without a data source; setConnector must be called
 * first.
 */
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

public abstract class ConnectorListener implements DataSourceListener {
  
  protected Connector cc;
  
  public void setConnector(Connector cc) {
    this.cc = cc;
  }

  @Override
  public void processEvent(DataSourceEvent event) {
    DataSource ds = event.getDataSource();
    // filter out non-relevant events
    if (ds == null || !ds.getConnector().equals(cc.getConfig().getName())) {
      return;
    }
    filteredEvent(event);
  }
  
  public abstract void filteredEvent(DataSourceEvent event);
  
}
