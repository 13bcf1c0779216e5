package com.ixsadex.connectors;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.Checkpoint;

public class Fetcher {
  /**
   * Field name under which addFetchTimeField stores the fetch time on a document.
   */
  public static final String DOCUMENT_FETCHING_TIME = "_lw_document_fetching_time_l";
  protected ConnectorJob job;
  /**
   * Written by start and stop but never read by isRunning here, so subclasses that report state
   * must read it themselves.
   */
  protected volatile boolean running = false;
  
  public Fetcher() {
    ;
  }
  
  /**
   * Prepares this fetcher for the given job before {@link #start(Checkpoint)} is called.
   * @throws ConnectorException this exception should carry all information needed by the implementation
   * to address Connector problems.
   */
  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }
  
  /**
   * Start the crawling process.
   * @param lastCheckpoint null if this is the first run, or a checkpoint from previous run.
   * @throws ConnectorException this exception should carry all information needed by the implementation
   * to address Connector problems.
   */
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // Only sets the flag; the base fetcher does no crawling, so subclasses do the work.
    running = true;
  }

  /**
   * Stop crawling, allow cleanup and return the control as soon as possible.
   * @throws ConnectorException in case of problems with graceful shutdown, but usually this should only
   * be done for severe problems
   */
  public void stop() throws ConnectorException {
    running = false;
  }
  
  /** 
   * This method can be used to access a running state of the connector.
   * The base implementation always reports false.
   * @return false
   */
  public boolean isRunning() {
    return false;
  }
  
  /**
   * Aborts the job and cleans up its resources. In this base implementation
   * this is the same as calling {@link #stop()}.
   * @throws ConnectorException
   */
  public void abort() throws ConnectorException {
    stop();
  }
  
  /**
   * Stores the given time under DOCUMENT_FETCHING_TIME; the unit is whatever the caller passes.
   */
  public static void addFetchTimeField(PipelineDocument doc, long time) {
    doc.addField(DOCUMENT_FETCHING_TIME, time);
  }

}
