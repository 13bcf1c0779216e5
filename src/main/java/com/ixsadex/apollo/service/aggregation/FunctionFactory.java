/*
 * Keeps a map from function type name to the FunctionBuilder that handles it and routes each
 * FunctionSpec to the matching builder. The injected set of builders fills the map in the
 * constructor, and registerFunctionBuilder can add or replace entries afterwards. buildFunction
 * checks the spec, its type and the context before the lookup, throwing a plain Exception for any
 * null or unknown type.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Builds {@link com.ixsadex.apollo.aggregation.Function} instances from
 * {@link FunctionSpec} objects and given
 * an implementation of {@link FunctionBuilder} to handle construction of the actual instance.
 * </p>
 *
 * @see FunctionBuilder
 */
@AutoBindSingleton
@Singleton
public class FunctionFactory {

  private static final Logger LOG = LoggerFactory.getLogger(FunctionFactory.class);

  Map<String,FunctionBuilder> builderMap = new HashMap<>();

  @Inject
  public FunctionFactory(Set<FunctionBuilder> builders) {
    for (FunctionBuilder fb : builders) {
      for (String t : fb.getFunctionTypes()) {
        // When two builders list the same type name, the one met later in the set's iteration
        // replaces the earlier one.
        builderMap.put(t, fb);
        LOG.debug("Adding FunctionBuilder for type '{}'", t);
      }
    }
    LOG.info("Initialized {}", this);
  }

  public void registerFunctionBuilder(String functionType, FunctionBuilder builder) {
    // Overwrites any builder already mapped to this type.
    builderMap.put(functionType, builder);
  }

  public Function buildFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    if (spec == null)
      throw new Exception("Function spec cannot be null.");
    if (spec.type == null)
      throw new Exception("Function spec type cannot be null.");
    if (context == null)
      throw new Exception("Function AggregationContext cannot be null.");
    // Exact String key match on spec.type, so differing case finds no builder.
    FunctionBuilder fb = builderMap.get(spec.type);
    if (fb == null)
      throw new Exception("Function type '"+spec.type+"' not supported, spec: "+spec);
    return fb.buildFunction(spec, context);
  }
}
