/*
 * Supplies the "simple" aggregator to the program's set of aggregator builders: Governator's
 * multiple auto-binding adds it to the AggregatorBuilder set rather than binding it alone, and the
 * injected function factory goes to the base builder.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.inject.Inject;
import com.ixsadex.apollo.service.aggregation.Aggregator;
import com.ixsadex.apollo.service.aggregation.AggregatorBuilder;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.netflix.governator.annotations.AutoBindSingleton;

@Aggregator
@AutoBindSingleton(multiple=true, baseClass=AggregatorBuilder.class)
public class SimpleAggregatorBuilder extends AggregatorBuilder {

  @Inject
  public SimpleAggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    super(functionFactory);
  }

  /**
   * The name AggregatorWorker falls back to when no other aggregator applies.
   */
  @Override
  public String getName() {
    return "simple";
  }

  @Override
  public EventAggregator newInstance() {
    // Each call returns a new SimpleAggregator, never a shared one.
    return new SimpleAggregator();
  }
}
