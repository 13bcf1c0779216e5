package com.ixsadex.apollo.aggregation;

import java.util.Map;

/**
 * An aggregation function built from a {@link FunctionSpec}, as used by EventAggregator: it reads
 * the current result of a key from the context, so events come in without their result. Field
 * prefixes, parameters and value helpers are those of {@link AggregatorFunction}.
 */
public abstract class Function extends AggregatorFunction {

  public Function(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  /**
   * Processes one event of the key; false stops the remaining functions for this event.
   */
  public abstract boolean processEvent(String key, Aggregatable event);

  /**
   * Called when a new result is started for the key.
   */
  public void initializeResult(String key, Map<String, Object> currentTuple) {
  }

  /**
   * The result is the context's result of the key, so it is not passed on.
   */
  @Override
  public boolean processEvent(String key, Aggregatable event, Aggregatable result) {
    // The result argument is dropped: subclasses find the key's result in the context, so what a
    // caller passes here is never seen.
    return processEvent(key, event);
  }
}
