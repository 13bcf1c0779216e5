package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/**
 * Implemented by classes that instantiate a {@link Function} from a FunctionSpec
 */
public interface FunctionBuilder {

  /**
   * Returns the type names for which this instance builds functions
   */
  public String[] getFunctionTypes();

  /**
   * May throw; FunctionFactory passes the exception on, and EventAggregator.init logs it and skips
   * that spec.
   */
  public Function buildFunction(FunctionSpec spec,  AggregationContext context) throws Exception;
}
