/*
 * Supplies co-occurrence mining aggregators. The builder is bound as one of several
 * AggregatorBuilder singletons, reports the name "em" and returns a new EventMinerAggregator from
 * each newInstance call.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.inject.Inject;
import com.ixsadex.apollo.service.aggregation.Aggregator;
import com.ixsadex.apollo.service.aggregation.AggregatorBuilder;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.netflix.governator.annotations.AutoBindSingleton;

/**
 * This aggregator derives co-occurrence based data at the
 * item level from a user's event stream.
 */
@Aggregator
@AutoBindSingleton(multiple=true, baseClass=AggregatorBuilder.class)
public class EventMinerAggregatorBuilder extends AggregatorBuilder {
  
  @Inject
  public EventMinerAggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public String getName() {
    return "em";
  }

  @Override
  public EventAggregator newInstance() {
    // Each call gives a fresh instance, and init later builds its own cache and miner.
    return new EventMinerAggregator();
  }

}
