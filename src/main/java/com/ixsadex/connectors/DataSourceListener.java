package com.ixsadex.connectors;

/**
 * Interface allowing callbacks to be triggered when {@link DataSourceEvent}s occur.
 * 
 */
public interface DataSourceListener {
  /**
   * Process a data source event.
   * @param event event to process
   */
  public void processEvent(DataSourceEvent event);
}
