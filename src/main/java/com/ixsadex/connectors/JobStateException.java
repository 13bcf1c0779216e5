package com.ixsadex.connectors;

import java.util.Collections;
import java.util.List;

/**
 * Exception thrown when an operation requires a specific state (e.g. a job is to be deleted)
 * and this is not, although it shouldn't (e.g. job is running).
 */
public class JobStateException extends ConnectorException {
  private static final long serialVersionUID = -104820054945119358L;
  
  private List<String> jobs;

  public JobStateException(String message, String job) {
    super(message);
    // A single job is wrapped in an immutable list, so getJobs cannot be modified for this form.
    this.jobs = Collections.singletonList(job);
  }

  public JobStateException(List<String> jobs) {
    this("some job(s) are running", jobs);
  }
  
  public JobStateException(String message, List<String> jobs) {
    super(message);
    // The caller's list is stored as given and may be null, which toString prints as "null".
    this.jobs = jobs;
  }
  
  /**
   * @return the list of jobs causing the fault.
   */
  public List<String> getJobs() {
    return jobs;
  }

  @Override
  public String toString() {
    return super.toString() + " " + jobs;
  }
}
