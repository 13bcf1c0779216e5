/*
 * Builds a NoopFunction for the noop type. Each buildFunction call creates a new function from the
 * given spec and context, and getFunctionTypes returns the single-name array below, which matches
 * the annotation.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({NoopFunction.F_NOOP})
public class NoopBuilder implements FunctionBuilder {

  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new NoopFunction(spec, context);
  }

  private static final String[] TYPES = new String[]{NoopFunction.F_NOOP};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }


}
