/*
 * Builds a ScriptFunction for both the script and expr type names by passing the spec and context
 * to its constructor. getFunctionTypes returns the static array that lists those same two names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.FunctionBuilder;

@FunctionName({
                "script", "expr"
              })
public class ScriptBuilder implements FunctionBuilder {

  @Override
  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    return new ScriptFunction(spec, context);
  }

  private static final String[] TYPES = new String[]{
                  "script",
                  "expr"
          };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }

}
