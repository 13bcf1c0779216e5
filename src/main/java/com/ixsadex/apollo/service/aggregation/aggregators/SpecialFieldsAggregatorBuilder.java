/*
 * Supplies aggregators named "special". The builder is bound as one of several AggregatorBuilder
 * singletons and returns a new SpecialFieldsAggregator, the base class that ClickAggregator
 * extends, from each newInstance call.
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
public class SpecialFieldsAggregatorBuilder extends AggregatorBuilder {
  
  @Inject
  public SpecialFieldsAggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    super(functionFactory);
  }

  @Override
  public String getName() {
    return "special";
  }

  @Override
  public EventAggregator newInstance() {
    return new SpecialFieldsAggregator();
  }
}
