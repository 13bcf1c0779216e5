package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/**
 * Function that does nothing and always continues aggregating.
 */
public class NoopFunction extends Function {

  public static final String F_NOOP = "noop";

  public NoopFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    return true;
  }

  /**
   * No result finishing is required for filters.
   *
   * @param key    The key identifying the result.
   * @param result The result to finish.
   */
  @Override
  public void finishResult(String key, Aggregatable result) {
  }

}
