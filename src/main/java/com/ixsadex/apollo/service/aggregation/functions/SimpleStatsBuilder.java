/*
 * Creates a SimpleStatsFunction for any of ten statistic types. The annotation names them through
 * the function's constants, while TYPES repeats them as literals, so a new type has to be added in
 * both places and in finishResult's switch.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({SimpleStatsFunction.F_COUNT, SimpleStatsFunction.F_MEAN, SimpleStatsFunction.F_GEO_MEAN, SimpleStatsFunction.F_STDDEV, SimpleStatsFunction.F_MAX, SimpleStatsFunction.F_MIN, SimpleStatsFunction.F_SUM, SimpleStatsFunction.F_SUM_OF_LOGS, SimpleStatsFunction.F_SUM_OF_SQUARES, SimpleStatsFunction.F_VARIANCE})
public class SimpleStatsBuilder implements FunctionBuilder {
  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new SimpleStatsFunction(spec, context);
  }

  // These literals must match the F_ constants in SimpleStatsFunction.
  private static final String [] TYPES = {"count", "mean", "geoMean", "stddev",  "max", "min", "sum",  "sumOfLogs", "sumOfSquares", "variance"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
