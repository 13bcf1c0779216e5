/*
 * Registers StreamSummaryFunction for "topk" and "cardinality" through both the annotation and
 * getFunctionTypes. It builds one function per spec.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({StreamSummaryFunction.F_TOPK, StreamSummaryFunction.F_CARDINALITY})
public class StreamSummaryBuilder implements FunctionBuilder {
  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new StreamSummaryFunction(spec, context);
  }

  private static final String [] TYPES = {"topk", "cardinality"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
