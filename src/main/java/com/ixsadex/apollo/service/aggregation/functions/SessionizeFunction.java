package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Assign session identifiers to events based on the gaps between their timestamps.
 */
@SuppressWarnings("serial")
public class SessionizeFunction extends Function {

  /** Assign a session identifier to each event. */
  public static final String F_SESSIONIZE = "sessionize";
  /**
   * Parameter controlling the maximum interval between the events until they
   * should be treated as part of a new session.
   */
  public static final String SP_TIMEOUT = "timeout";

  /**
   * The default timestamp field.
   */
  public static final String DEFAULT_TIMESTAMP_FIELD = "timestamp_tdt";
  /**
   * Parameter controlling whether to generate sequential session ids like XXX_1, XXX_2, etc.
   * The default (false) is to generate a UUID-based session id each time.
   */

  private boolean sequentialSessions = false;
  /**
   * State is per instance and reset in initializeResult, so events for one key must arrive in
   * timestamp order between resets.
   */
  private int sessionCounter = 0;
  private String sessionId;

  /**
   * Default timeout is 5 minutes, 300000 ms; the configured timeout is in milliseconds.
   */
  private long sessionTimeout = 5 * 60 * 1000L;
  private long lastEventTimestamp = -1L;

  public static final String SP_SEQUENTIAL = "sequential";

  public SessionizeFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);

    sessionTimeout = getNumericParam(SP_TIMEOUT, 5 * 60 * 1000).longValue();

    this.sequentialSessions = getBooleanParam(SP_SEQUENTIAL, false);

  }

  /**
   * Set the initial result value.
   *
   * @param key
   * @param currentTuple
   */
  @Override
  public void initializeResult(String key, Map<String, Object> currentTuple) {
    super.initializeResult(key, currentTuple);

    // Resetting here starts a fresh session id for each result key.
    lastEventTimestamp = -1L;
    sessionCounter = 0;
    sessionId = null;

  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    // Only the first source field is read as the timestamp.
    Object tstamp = this.getFirstFieldValue(event, result, sourceFields.get(0), fromEvent);
    if (tstamp == null) {
      LOG.warn("Missing timestamp, using NOW");
      tstamp = new Date();
    }
    // handle different timestamp types
    long time;
    // Only Long and Date are accepted; anything else, like a String, is replaced by the current
    // time.
    if (tstamp instanceof Long) {
      time = ((Long) tstamp).longValue();
    } else if (tstamp instanceof Date) {
      time = ((Date) tstamp).getTime();
    } else {
      LOG.warn("Unrecognized timestamp type " + tstamp.getClass().getName() + ", value " + tstamp);
      time = System.currentTimeMillis();
    }
    // The first event sets the baseline, so its gap is zero and it joins the initial session.
    if (lastEventTimestamp == -1) {
      lastEventTimestamp = time;
    }
    if (sessionId == null) {
      sessionId = UUID.randomUUID().toString();
      sessionCounter = 0;
    }
    // Out-of-order events are skipped without a session id, and lastEventTimestamp is left
    // unchanged.
    if (time < lastEventTimestamp) {
      LOG.error("Invalid timestamp ordering - timestamp values MUST be in ascending order! Skipping this event.");
      return true;
    }
    // keep the current sequential session if one has been started
    String currentSession = sessionCounter > 0 ? sessionId + "_" + sessionCounter : sessionId;
    // check against sessionTimeout
    if (time - lastEventTimestamp > sessionTimeout) {
      if (sequentialSessions) {
        // Sequential mode keeps the base UUID and adds a counter, giving the base id, then id_1,
        // id_2 and so on.
        currentSession = sessionId + "_" + (++sessionCounter);
      } else {
        sessionId = UUID.randomUUID().toString();
        currentSession = sessionId;
      }
    }
    // tag the event with the current session id
    setField(event, result, targetField, currentSession);
    lastEventTimestamp = time;

    return true;
  }


  /**
   * Callback notifying function implementation that the result
   * is ready to finish - i.e. calculate results, etc. The result
   * will be emitted after this call.
   *
   * @param key
   * @param result
   */
  @Override
  public void finishResult(String key, Aggregatable result) {
    // do nothing
  }

}
