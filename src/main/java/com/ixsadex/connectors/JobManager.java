package com.ixsadex.connectors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The jobs of a connector, by id (the data source id), each with the thread that runs it.
 */
public class JobManager {

  /**
   * The concurrent map lets getJobStates and shutdown iterate while jobs are added or removed.
   */
  private final Map<String, Connector.RunnableJob> jobs = new ConcurrentHashMap<>();

  /**
   * Replaces an earlier job of the same id.
   */
  public void add(Connector.RunnableJob job) {
    // The replaced job's thread is not interrupted here.
    jobs.put(job.getJob().getId(), job);
  }

  public ConnectorJob get(String id) {
    Connector.RunnableJob job = jobs.get(id);
    return job != null ? job.getJob() : null;
  }

  public Connector.RunnableJob getRunnableJob(String id) {
    return jobs.get(id);
  }

  public boolean delete(String id) {
    return jobs.remove(id) != null;
  }

  public List<ConnectorJob> getJobStates() {
    // The list is a snapshot, and later changes to the map do not show in it.
    List<ConnectorJob> res = new ArrayList<>();
    for (Connector.RunnableJob job : jobs.values()) {
      res.add(job.getJob());
    }
    return res;
  }

  /**
   * Interrupts the threads of the jobs left and forgets them.
   */
  public void shutdown() {
    for (Connector.RunnableJob job : jobs.values()) {
      job.interrupt();
    }
    // The map is cleared after the interrupts, so every job iterated gets one.
    jobs.clear();
  }
}
