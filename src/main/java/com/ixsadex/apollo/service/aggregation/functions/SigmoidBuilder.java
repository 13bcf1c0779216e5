/*
 * Registers SigmoidFunction under "sigmoid" through both the annotation and getFunctionTypes. It
 * creates one function per spec.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName("sigmoid")
public class SigmoidBuilder implements FunctionBuilder {
  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new SigmoidFunction(spec, context);
  }

  private static final String [] TYPES = {"sigmoid"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
