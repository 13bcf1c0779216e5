/*
 * Tests that JobStatus moves through its lifecycle correctly, ends only once and survives a round
 * trip through its map form. A helper builds each status with a finish listener that bumps a
 * shared counter, so tests can count how many ends really fired. Each test then calls the state
 * methods in order and checks the state, isRunning and that counter.
 */
package com.ixsadex.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.common.models.JobStatus;
import com.ixsadex.common.models.JobStatus.State;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The states a data source's job goes through (JobStatus): started, running, ended once, and the
 * status as the service answers and records it.
 */
public class JobStateTransitionsTest {

  /**
   * Every status built here adds one to the given counter when it finishes, so statuses sharing a
   * counter add to one total.
   */
  private static JobStatus status(final AtomicInteger finished) {
    JobStatus status = new JobStatus("ds1", "ds1");
    status.addFinishListener(new JobStatus.FinishListener() {
      @Override
      public void finished() {
        finished.incrementAndGet();
      }
    });
    return status;
  }

  @Test
  public void aRunEndsOnceAndItsEndStateIsFinal() {
    AtomicInteger finished = new AtomicInteger();
    JobStatus status = status(finished);
    assertFalse(status.isRunning());
    status.starting();
    status.running();
    assertTrue(status.isRunning());
    status.stopping();
    // Stopping still counts as running, and only end takes the job out of the running state.
    assertTrue(status.isRunning());
    status.end(State.STOPPED);
    assertEquals(State.STOPPED, status.getState());
    assertFalse(status.isRunning());
    // later changes are ignored, the listeners were called once
    status.running();
    status.end(State.FINISHED);
    status.failed(new Exception("late"));
    assertEquals(State.STOPPED, status.getState());
    assertEquals(1, finished.get());
  }

  @Test
  public void aStopThatEndsAnAbortIsAnAbortAndAFailureKeepsItsCauses() {
    AtomicInteger finished = new AtomicInteger();
    JobStatus aborted = status(finished);
    aborted.running();
    aborted.setState(State.ABORTING);
    // Ending as STOPPED while the state is ABORTING gives ABORTED.
    aborted.end(State.STOPPED);
    assertEquals(State.ABORTED, aborted.getState());

    JobStatus failed = status(finished);
    failed.running();
    failed.failed(new Exception("no pipeline", new IllegalStateException("gone")));
    assertEquals(State.EXCEPTION, failed.getState());
    assertEquals("no pipeline", failed.getMessage());
    // The exception text is passed as the assertion message, so a failure shows the whole chain.
    assertTrue(failed.getException(), failed.getException().contains("caused by: java.lang.IllegalStateException: gone"));
    // One end from the abort and one from the failure make 2 on the shared counter.
    assertEquals(2, finished.get());
  }

  @Test
  public void theStatusIsReadBackFromItsMap() {
    JobStatus status = new JobStatus("ds1", "ds1");
    status.starting();
    status.running();
    status.incrementCounter("output", 3);
    status.incrementCounter("output", 2);
    status.end(State.FINISHED);
    Map<String, Object> map = status.toMap();
    // Counter increments add up, so 3 + 2 reads back as 5 stored as a long.
    assertEquals(5L, ((Map<?, ?>) map.get("counters")).get("output"));
    // Rebuilding from the map and mapping again must give an equal map.
    assertEquals(map, JobStatus.fromMap(map).toMap());
  }
}
