/*
 * Builds a MomentFunction for the kurtosis and skewness types. buildFunction passes the spec and
 * context straight to its constructor, and getFunctionTypes reports the same two names that the
 * annotation lists.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({
                MomentFunction.F_KURTOSIS, MomentFunction.F_SKEWNESS
              })
public class MomentBuilder implements FunctionBuilder {

  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new MomentFunction(spec, context);
  }

  // getFunctionTypes returns this array as it is, so every call gets the same instance.
  private static final String[] TYPES = new String[]{
                  MomentFunction.F_KURTOSIS,
                  MomentFunction.F_SKEWNESS
          };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }

}
