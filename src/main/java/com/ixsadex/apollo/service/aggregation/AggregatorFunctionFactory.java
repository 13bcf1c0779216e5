package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Set;

/**
 * The function factory handed to the aggregators by their builders. Its functions are
 * {@link com.ixsadex.apollo.aggregation.Function}s, which are also
 * {@link com.ixsadex.apollo.aggregation.AggregatorFunction}s, so the Spark job can check them
 * too.
 */
@Singleton
public class AggregatorFunctionFactory extends FunctionFactory {

  @Inject
  public AggregatorFunctionFactory(Set<FunctionBuilder> builders) {
    super(builders);
  }
}
