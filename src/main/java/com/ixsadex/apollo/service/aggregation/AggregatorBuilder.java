/*
 * Base for named aggregator factories: subclasses supply newInstance and getName, and build
 * creates an instance and initializes it with that name, the context and the shared function
 * factory, returning null after logging if anything is thrown.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.AggregationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AggregatorBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(AggregatorBuilder.class);

  protected AggregatorFunctionFactory functionFactory;

  @Inject
  public AggregatorBuilder(AggregatorFunctionFactory functionFactory) {
    this.functionFactory = functionFactory;
  }

  public EventAggregator build(AggregationContext context) {
    EventAggregator a;
    try {
      a = newInstance();
      a.init(getName(), context, functionFactory);
    } catch(Exception | Error e) {
      LOG.warn("Error creating aggregator " + this, e);
      return null;
    }
    return a;
  }

  /** @return a new, uninitialized instance of the aggregator.
   *
   */
  public abstract EventAggregator newInstance();

  /**
   * @return the public name of the aggregator.
   */
  public abstract String getName();

  @Override
  public String toString() {
    // Creates a throwaway instance only to report its class, so each call, including the log line
    // in build, constructs one.
    return "AggregatorBuilder [name='" + getName() + "'" +
      ", aggregatorClass=" + newInstance().getClass() + "]";
  }

}
