package com.ixsadex.common.models;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.utils.StringUtils;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * The status of one run of a data source's job: its state, counters, message and times. A run goes
 * IDLE, STARTING, RUNNING, then possibly STOPPING, FINISHING or ABORTING, and ends in FINISHED,
 * STOPPED, ABORTED or EXCEPTION. An end state is final: later changes are ignored. When the run
 * ends, the finish listeners are called once, on the thread that ended it.
 *
 * In JSON it is the map of {@link #toMap()}, e.g. {"id": "ds1", "dataSourceId": "ds1",
 * "state": "RUNNING", "crawl_started": "2024-01-01T00:00:00.000Z", "counters": {"new": 10}}.
 */
public class JobStatus {

  public enum State {
    /**
     * The order matters: isEnded is compareTo(FINISHED) >= 0. End states must stay from FINISHED
     * on, and any other state must come before it.
     */
    IDLE, STARTING, RUNNING, FINISHING, STOPPING, ABORTING, FINISHED, STOPPED, ABORTED, EXCEPTION;

    public boolean isActive() {
      // IDLE is neither active nor ended.
      return this != IDLE && !isEnded();
    }

    public boolean isEnded() {
      return compareTo(FINISHED) >= 0;
    }
  }

  public interface FinishListener {
    void finished();
  }

  private final String id;
  private final String dataSourceId;
  private State state = State.IDLE;
  private String message;
  private String exception;
  private long started;
  private long stopped;
  private final Map<String, Long> counters = new LinkedHashMap<>();
  /**
   * Copy-on-write, so end can call listeners without a lock while others are being added. A
   * listener added after the end is never called.
   */
  private final List<FinishListener> listeners = new CopyOnWriteArrayList<>();

  public JobStatus(String id, String dataSourceId) {
    this.id = id;
    this.dataSourceId = dataSourceId;
  }

  public String getId() {
    return id;
  }

  public String getDataSourceId() {
    return dataSourceId;
  }

  public synchronized State getState() {
    return state;
  }

  /**
   * Whether the run is under way (started and not ended).
   */
  public synchronized boolean isRunning() {
    return state.isActive();
  }

  public synchronized String getMessage() {
    return message;
  }

  public synchronized void setMessage(String message) {
    this.message = message;
  }

  /**
   * What made the run fail, with its causes, or null.
   */
  public synchronized String getException() {
    return exception;
  }

  public void addFinishListener(FinishListener listener) {
    listeners.add(listener);
  }

  /**
   * An end state ends the run, as {@link #end(State)} does.
   */
  public void setState(State s) {
    if (s.isEnded()) {
      end(s);
      return;
    }
    // A run that has not ended can move to any state, even back from RUNNING to STARTING. Only an
    // end state is final.
    synchronized (this) {
      if (!state.isEnded()) {
        state = s;
      }
    }
  }

  /**
   * The start time is that of the first call.
   */
  public void starting() {
    synchronized (this) {
      // started == 0 means unset. A run that has already ended keeps its start time.
      if (started == 0 && !state.isEnded()) {
        started = System.currentTimeMillis();
      }
    }
    // Called outside the lock, since setState takes the lock itself.
    setState(State.STARTING);
  }

  public void running() {
    setState(State.RUNNING);
  }

  public void stopping() {
    setState(State.STOPPING);
  }

  /**
   * Ends the run in the given end state, unless it has ended already. A stop that ends an abort
   * (STOPPED while ABORTING) ends it as ABORTED.
   */
  public void end(State s) {
    Preconditions.checkArgument(s.isEnded(), "not an end state: %s", s);
    // The check and the change happen under one lock, so only one caller ends the run and calls
    // the listeners.
    synchronized (this) {
      if (state.isEnded()) {
        return;
      }
      state = s == State.STOPPED && state == State.ABORTING ? State.ABORTED : s;
      stopped = System.currentTimeMillis();
      // A run that ends without having started gets its start equal to its stop, so crawl_started
      // is present whenever crawl_stopped is.
      if (started == 0) {
        started = stopped;
      }
    }
    // Called outside the lock, so a listener may use this status from any thread.
    for (FinishListener listener : listeners) {
      listener.finished();
    }
  }

  /**
   * Ends the run in EXCEPTION, recording t and its causes.
   */
  public void failed(Throwable t) {
    // The exception text is recorded even when the run has already ended. In that case the state
    // stays as it is.
    synchronized (this) {
      StringBuilder sb = new StringBuilder(t.toString());
      // The loop stops at a throwable that is its own cause.
      for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
        sb.append("; caused by: ").append(c);
      }
      exception = sb.toString();
      // A message set earlier is kept.
      if (message == null) {
        message = t.getMessage();
      }
    }
    end(State.EXCEPTION);
  }

  public synchronized void incrementCounter(String name, long delta) {
    Long value = counters.get(name);
    // A counter starts at 0 on its first increment. delta may be negative.
    counters.put(name, (value != null ? value : 0L) + delta);
  }

  /**
   * The status as a map: "id", "dataSourceId", "state", "counters", and when set "message",
   * "exception", "crawl_started" and "crawl_stopped" (Solr date format, UTC).
   */
  @JsonValue
  public synchronized Map<String, Object> toMap() {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("id", id);
    map.put("dataSourceId", dataSourceId);
    map.put("state", state.toString());
    if (message != null) {
      map.put("message", message);
    }
    if (exception != null) {
      map.put("exception", exception);
    }
    // Times of 0, meaning unset, are left out.
    if (started > 0) {
      map.put("crawl_started", DateUtils.solrFormat(started));
    }
    if (stopped > 0) {
      map.put("crawl_stopped", DateUtils.solrFormat(stopped));
    }
    // A copy, so later increments don't change a map already handed out.
    map.put("counters", new LinkedHashMap<>(counters));
    return map;
  }

  /**
   * The status a map of {@link #toMap()} describes; it has no finish listeners.
   */
  @JsonCreator
  public static JobStatus fromMap(Map<String, Object> map) {
    // Fields are set directly: no end-state rule applies, no times are taken and no listeners are
    // called.
    JobStatus status = new JobStatus((String) map.get("id"), (String) map.get("dataSourceId"));
    if (map.get("state") != null) {
      // An unknown state name throws IllegalArgumentException.
      status.state = State.valueOf(map.get("state").toString());
    }
    status.message = (String) map.get("message");
    status.exception = (String) map.get("exception");
    status.started = time(map.get("crawl_started"));
    status.stopped = time(map.get("crawl_stopped"));
    Map<?, ?> counters = (Map<?, ?>) map.get("counters");
    if (counters != null) {
      for (Map.Entry<?, ?> e : counters.entrySet()) {
        // Counter values must be numbers. Parsed JSON may give Integer or Long, so both are read
        // as Number.
        status.counters.put(e.getKey().toString(), ((Number) e.getValue()).longValue());
      }
    }
    return status;
  }

  /**
   * A date that is absent or can't be parsed reads as 0 (unset), so toMap leaves it out again.
   */
  private static long time(Object date) {
    if (date == null) {
      return 0;
    }
    try {
      return StringUtils.parseDate(date.toString()).getTime();
    } catch (ParseException e) {
      return 0;
    }
  }

  @Override
  public String toString() {
    return "JobStatus" + toMap();
  }
}
