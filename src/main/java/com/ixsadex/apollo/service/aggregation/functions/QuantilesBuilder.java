/*
 * Builds a QuantilesFunction for both the quantiles and histogram types, which share one class and
 * pick their behaviour from the spec type. The constructor can throw on a bad quantiles count, so
 * buildFunction declares Exception.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({
                QuantilesFunction.F_QUANTILES,
                QuantilesFunction.F_HISTOGRAM
              })
public class QuantilesBuilder implements FunctionBuilder {

  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new QuantilesFunction(spec, context);
  }

  private static final String[] TYPES = new String[]{
                  QuantilesFunction.F_QUANTILES,
                  QuantilesFunction.F_HISTOGRAM
          };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }

}
