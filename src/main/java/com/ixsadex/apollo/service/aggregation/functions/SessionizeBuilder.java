/*
 * Registers SessionizeFunction under the "sessionize" type, through both the annotation and
 * getFunctionTypes. It builds a new function for each spec.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName(SessionizeFunction.F_SESSIONIZE)
public class SessionizeBuilder implements FunctionBuilder {
  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new SessionizeFunction(spec, context);
  }

  private static final String [] TYPES = {SessionizeFunction.F_SESSIONIZE};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
