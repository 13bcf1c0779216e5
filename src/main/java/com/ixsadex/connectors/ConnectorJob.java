/*
 * Runs one connector over one data source. init opens the connector's per-source db, builds a
 * pipeline context and stats callback, registers a finish listener, starts the pipeline and
 * creates the configured fetcher. start then loads the last stored checkpoint from
 * DataSourceHistory and hands it to the fetcher, which reports progress through setCheckpoint or
 * updateCheckpoint. When the JobStatus finishes, the listener commits unless the job was aborted
 * or commit_on_finish is false, closes the pipeline, records status into history and stores the
 * checkpoint if it changed. init must run before start, and a failed init turns start into a
 * no-op.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.RandomId;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector job
 */
public class ConnectorJob {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorJob.class);

  protected String id;
  protected JobStatus status;
  protected PipelineProcessor pipeline;
  protected DataSource ds;
  protected Connector cc;
  protected boolean restricted;
  protected Fetcher fetcher;
  protected ConnectorDb db;
  protected DataSourceHistory history;
  /**
   * Its monitor guards setCheckpoint and updateCheckpoint; the field is never reassigned here, so
   * every caller locks the same object.
   */
  protected Checkpoint currentCheckpoint = new Checkpoint(null);
  /**
   * Replaced in start by the stored checkpoint, which is null when none is stored or reading it
   * fails.
   */
  protected Checkpoint initialCheckpoint = null;
  /**
   * Set by setCheckpoint and updateCheckpoint; the finish listener stores the checkpoint only when
   * this is true.
   */
  protected boolean checkpointModified = false;
  /**
   * Set when the pipeline or fetcher cannot be set up in init, so that start returns at once.
   */
  protected boolean failedInit = false;
  protected PipelineContext ctx;
  protected ConnectorsCallback callback;
  /**
   * Fresh random id per init, passed into the pipeline context.
   */
  protected String batchId;

  /**
   * Initialize the job
   * @param cc connector instance
   * @param ds datasource configuration to use
   * @param pipeline pipeline to use for the data
   * @param history area to store statistics etc
   * @throws Exception on any initialization issue
   */
  public void init(Connector cc, DataSource ds, PipelineProcessor pipeline, DataSourceHistory history) throws Exception {
    this.id = ds.getId();
    batchId = RandomId.create();
    this.status = new JobStatus(id, ds.getId());

    if (pipeline == null) {
      throw new Exception("PipelineProcessor cannot be null here");
    }

    if (ds.getPipeline() == null) {
      throw new Exception("Data source property 'pipeline' is null! ds=" + ds.toString());
    }

    this.cc = cc;
    this.ds = ds;
    this.db = cc.getConnectorDb(ds.getId());
    // A db that fails to open is logged and dropped to null, so the job runs on without it and
    // getDb returns null.
    if (db != null && !db.isOpen()) {
      try {
        db.open();
      } catch (Exception e) {
        LOG.error("Exception opening ConnectorDb for dsId=" + ds.getId() + ", disabling!", e);
        db = null;
      }
    }
    this.history = history;

    initialCheckpoint = new Checkpoint(null);

    // Keyed by the job id; collects the stats that getPipelineStats and getAllStatus report.
    this.callback = new ConnectorsCallback(this.id);
    this.ctx = DataSourceUtils.createContext(batchId, ds, callback);

    this.pipeline = pipeline;
    this.status = new JobStatus(id, ds.getId());
    this.status.addFinishListener(new JobStatus.FinishListener() {
      @Override
      public void finished() {
        if (ConnectorJob.this.pipeline != null) {
          // commit_on_finish defaults to true; a commit error is only logged so that pipeline
          // close, history and checkpoint storage still run.
          boolean commitOnFinish = ConnectorJob.this.ds.getBoolean("commit_on_finish", true);
          if (commitOnFinish) {
            if (status.getState() != JobStatus.State.ABORTED) {
              try {
                ConnectorJob.this.pipeline.process(PipelineDocument.newCommit(), ctx);
              } catch (Throwable t) {
                LOG.warn("Exception during commit_on_finish", t);
              }
            }
          }
          try {
            ConnectorJob.this.pipeline.close();
          } catch (Exception e) {
            LOG.warn("Exception when closing pipeline", e);
          }
        }
        // The status map with pipeline stats is stored as a history event and also added to the
        // cumulative counters.
        history.addHistory(getId(), getAllStatus());
        if (checkpointModified) {
          storeCurrentCheckpoint();
        }

      }
    });
    try {
      // On failure the status is marked failed and init returns before any fetcher is created,
      // leaving fetcher null.
      pipeline.start(ctx);
    } catch (Throwable t) {
      String msg = "Error starting the pipeline";
      LOG.error(msg, t);
      this.status.failed(new Throwable(msg, t));
      failedInit = true;
      return;
    }

    String fetcherClass = cc.getConfig().getFetcherClass();
    if (fetcherClass != null) {
      try {
        // The fetcher class is loaded through the connector's class loader and built by its
        // injector, then handed this job so it can set checkpoints.
        Class<? extends Fetcher> clazz = (Class<? extends Fetcher>) Class.forName(fetcherClass, true, cc.getConfig().getConnectorLoader());
        fetcher = cc.getInjector().getInstance(clazz);
        fetcher.init(this);
      } catch (Throwable t) {
        String msg = "Could not initialize Fetcher " + fetcherClass;
        LOG.error(msg, t);
        this.status.failed(new Throwable(msg, t));
        failedInit = true;
      }
    }
  }

  public ConnectorDb getDb() {
    return db;
  }

  /**
   * Returns an empty map before init has created the callback.
   */
  public Map<String, Object> getPipelineStats() {
    if (callback == null) {
      return Collections.emptyMap();
    }
    return callback.getPipelineStats();
  }

  public Connector getConnector() {
    return cc;
  }

  public boolean getRestricted() {
    return restricted;
  }

  public void setRestricted(boolean restricted) {
    this.restricted = restricted;
  }

  public void start() throws ConnectorException {
    if (failedInit) {
      return;
    }

    status.starting();
    try {
      pipeline.start(ctx);
    } catch (Exception e) {
      status.failed(new Exception("Can't start the pipeline", e));
      return;
    }

    // DataSourceHistory.getCheckpoint already logs store errors and returns null, so the fetcher
    // may be started with null.
    try {
      // retrieve the last checkpoint
      initialCheckpoint = history.getCheckpoint(ds.getId());
    } catch (Exception e) {
      LOG.warn("Could not retrieve the last checkpoint.", e);
    }

    try {
      status.running();
      if (fetcher != null) {
        fetcher.start(initialCheckpoint);
      }
    } catch (Exception e) {
      status.failed(e);
    } catch (final Throwable t) {
      status.failed(t);
      throw new ConnectorException(t);
    }
  }

  /**
   * Sets the values for the current checkpoint.
   * If there was already a checkpoint saved, it is replaced with the new one.
   */
  public void setCheckpoint(Map<String, Object> values) {
    synchronized (currentCheckpoint) {
      currentCheckpoint.setParams(values);
      currentCheckpoint.setTime(System.currentTimeMillis());
      checkpointModified = true;
    }
  }

  /**
   * Updates the current checkpoint with the given values.
   * If there was already a checkpoint saved, the provided values will be added or replaced; other values will be kept intact.
   * @param values the values to be replaced/added, in the form of pairs (key, value).
   */
  public void updateCheckpoint(Object... values) {
    // Fewer than two values form no pair, so nothing changes and checkpointModified stays as it
    // was.
    if (values == null || values.length < 2) { return; }
    synchronized (currentCheckpoint) {
      // round down to an even count so that a trailing unpaired key is ignored
      int cnt = (values.length >> 1) << 1;
      // With five values, cnt is 4, so pairs at indexes 0-1 and 2-3 are stored and index 4 is
      // dropped.
      for (int i = 0; i < cnt; i += 2) {
        // Keys go through String.valueOf, so a null key is stored under "null".
        currentCheckpoint.getParams().put(String.valueOf(values[i]), values[i+1]);
      }
      currentCheckpoint.setTime(System.currentTimeMillis());
      checkpointModified = true;
    }
  }

  /**
   * Stores the current checkpoint into the DataSourceHistory.
   */
  public void storeCurrentCheckpoint() {
    try {
      // Store errors are caught and logged inside DataSourceHistory as well as here.
      history.storeCheckpoint(ds.getId(), currentCheckpoint);
    } catch (Exception e) {
      LOG.warn("Could not store the current checkpoint.", e);
    }
  }

  public void stop() throws ConnectorException {
    // The state is set before the fetcher is told to stop, so status readers see STOPPING while
    // the fetcher winds down.
    status.setState(JobStatus.State.STOPPING);
    if (fetcher != null) {
      fetcher.stop();
    }
  }

  public void abort() throws ConnectorException {
    status.setState(JobStatus.State.ABORTING);
    if (fetcher != null) {
      fetcher.abort();
    }
  }

  /**
   * Aborts the fetcher without changing the job status.
   */
  public void close() throws ConnectorException {
    if (fetcher != null) {
      fetcher.abort();
    }
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public JobStatus getJobStatus() {
    return status;
  }

  public Map<String, Object> getAllStatus() {
    Map<String, Object> sm = status.toMap();
    // This combined map is what the finish listener writes into history.
    sm.put("pipeline", getPipelineStats());
    return sm;
  }

  public PipelineProcessor getPipeline() {
    return pipeline;
  }

  public PipelineContext getPipelineContext() {
    return ctx;
  }


  public DataSource getDataSource() {
    return ds;
  }

  @Override
  public String toString() {
    return "ConnectorJob [id=" + id + ", status=" + status + ", pipeline="
            + pipeline.getClass().getName() + ", ds=" + ds + ", cc="
            + cc.getClass().getName() + ", restricted=" + restricted
            + ", fetcher=" + (fetcher != null ? fetcher.getClass().getName() : "null") + "]";
  }


}
