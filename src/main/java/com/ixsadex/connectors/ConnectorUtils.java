package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Job operations over connectors.
 */
public class ConnectorUtils {

  private ConnectorUtils() {
  }

  /**
   * Starts the job of a data source.
   *
   * @param pipeline the pipeline for its documents, null for the connector's own
   * @return the status of the job just started
   */
  public static JobStatus crawl(Connector cc, DataSource ds, PipelineProcessor pipeline) throws Exception {
    String jobId = cc.startJob(ds.getId(), pipeline);
    return cc.getJobStatus(jobId);
  }

  /**
   * Waits, polling every 100 ms, until the job is no longer active or waitTime ms passed.
   *
   * @return whether the job is no longer active
   */
  public static boolean waitJob(Connector cc, String jobId, long waitTime) throws InterruptedException {
    // The deadline is fixed once. With waitTime 0 or less, an active job returns false on the
    // first check, and an inactive one returns true.
    long end = System.currentTimeMillis() + waitTime;
    while (cc.jobIsActive(jobId)) {
      if (System.currentTimeMillis() >= end) {
        return false;
      }
      // The job can end up to one 100 ms sleep after the check. With waitTime 1000, a true result
      // can take about 1100 ms.
      Thread.sleep(100);
    }
    return true;
  }

  /**
   * Stops (or aborts) the active jobs of a connector, or of all connectors, optionally only those of
   * a collection, waiting up to wait ms for each when wait is positive.
   *
   * @return what went wrong, by job id (or connector name)
   */
  public static List<Error> finishAllJobs(ConnectorRegistry ccr, String connectorType, String collection,
                                          boolean abort, long wait) {
    List<Error> errors = new ArrayList<>();
    Collection<Connector> ccs;
    if (connectorType == null) {
      ccs = ccr.getConnectors().values();
    } else if (ccr.get(connectorType) != null) {
      // When a connector is named, it is the only one visited.
      ccs = Collections.singletonList(ccr.get(connectorType));
    } else {
      // An unknown connector gives one error keyed by its name, and no job is touched.
      errors.add(new Error(connectorType, "Connector '" + connectorType + "' not found."));
      return errors;
    }
    for (Connector cc : ccs) {
      for (ConnectorJob job : cc.jobMgr.getJobStates()) {
        String id = job.getId();
        // Jobs that are not running are skipped. With a collection given, jobs of other
        // collections are skipped too; with null, every running job counts.
        if (!job.getJobStatus().isRunning()
            || (collection != null && !collection.equals(job.getDataSource().getCollection()))) {
          continue;
        }
        try {
          if (abort) {
            cc.abortJob(id);
          } else {
            cc.stopJob(id);
          }
          // The wait applies to each job in turn, so the total can reach wait times the number of
          // jobs. A wait of 0 or less skips waiting.
          if (wait > 0 && !waitJob(cc, id, wait)) {
            errors.add(new Error(id, "Job did not end within " + wait + " ms."));
          }
        } catch (Exception e) {
          // A failure is recorded for that job alone, and the loop goes on with the rest.
          errors.add(new Error(id, e.toString()));
        }
      }
    }
    return errors;
  }
}
