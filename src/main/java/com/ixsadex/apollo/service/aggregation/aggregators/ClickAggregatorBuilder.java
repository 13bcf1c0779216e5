/*
 * Supplies click aggregators. The builder is bound as one of several AggregatorBuilder singletons,
 * and each newInstance call returns a new ClickAggregator, so half-life, script and field settings
 * are never shared between instances.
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
public class ClickAggregatorBuilder extends AggregatorBuilder {
  
  @Inject
  public ClickAggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public String getName() {
    return "click";
  }

  @Override
  public EventAggregator newInstance() {
    return new ClickAggregator();
  }

}
