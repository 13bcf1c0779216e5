/*
 * Builds a RegexFunction for the replace and split types. The function checks its own regex and
 * replace parameters and falls back to noop on bad input, so construction here does not fail on
 * those.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({
                RegexFunction.F_REPLACE, RegexFunction.F_SPLIT
              })
public class RegexBuilder implements FunctionBuilder {

  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new RegexFunction(spec, context);
  }

  private static final String[] TYPES = new String[]{
                  RegexFunction.F_REPLACE,
                  RegexFunction.F_SPLIT
          };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }

}
