package com.ixsadex.apollo.aggregation;

/**
 * Receives the results of an aggregation. Subclasses say where a result goes (doEmit), what
 * object new results are built in (newInstance) and what to do once all results were emitted
 * (finish).
 */
public abstract class AggregationCollector {

  protected final AggregationContext context;

  protected AggregationCollector(AggregationContext context) {
    this.context = context;
  }

  /**
   * Counts the result in the context's "output" counter and hands it to doEmit.
   */
  public void emit(String key, Aggregatable result) throws Exception {
    // Counted before doEmit, so a result whose doEmit throws still counts as output.
    context.incrementCounter(AggregationContext.OUTPUT_COUNT);
    doEmit(key, result);
  }

  protected abstract void doEmit(String key, Aggregatable result) throws Exception;

  /**
   * A new, empty result object.
   */
  public abstract Aggregatable newInstance();

  /**
   * Called once after the last result was emitted.
   */
  public abstract void finish() throws Exception;
}
