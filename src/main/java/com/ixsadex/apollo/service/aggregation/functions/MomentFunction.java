/*
 * Accumulates third and fourth moment statistics of numeric field values with Commons Math.
 * processEvent feeds each event's numeric values into a Skewness or Kurtosis accumulator kept on
 * the result under targetStatField. finishResult later removes that accumulator and writes its
 * computed value to targetField. When toEvent is set, the accumulator is also attached to the
 * event and finished there at once, so the event carries the running statistic while the result
 * keeps accumulating.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.Kurtosis;
import org.apache.commons.math3.stat.descriptive.moment.Skewness;

public class MomentFunction extends Function {

  public static final String F_KURTOSIS = "kurtosis";
  public static final String F_SKEWNESS = "skewness";

  public MomentFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  /**
   * Process a single field/value using the provided Function config.
   *
   * @param key   Configured function key to lookup result to update
   * @param event the {@link Aggregatable} source event
   *
   * @return true for continuing aggregating
   */
  @Override
  public boolean processEvent(String key, Aggregatable event) {
    switch (spec.type) {
      case F_KURTOSIS:
        kurtosis(key, event);
        break;
      case F_SKEWNESS:
        skewness(key, event);
        break;
      default :
        break;
    }
    return true;
  }

  /**
   * An event with no numeric values returns before any accumulator is looked up, so this method
   * never creates an empty one.
   */
  public void skewness(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    // The stat field must hold a Skewness or be absent, because any other type fails the cast.
    Skewness ss = (Skewness)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      ss = new Skewness();
      result.addField(targetStatField, ss);
    }
    for (Number n : values) {
      ss.increment(n.doubleValue());
    }
    if (toEvent) {
      event.addField(targetStatField, ss);
      skewness_finish(key, event);
    }
  }

  public void kurtosis(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    Kurtosis ss = (Kurtosis)result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      ss = new Kurtosis();
      result.addField(targetStatField, ss);
    }
    for (Number n : values) {
      ss.increment(n.doubleValue());
    }
    if (toEvent) {
      event.addField(targetStatField, ss);
      kurtosis_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_KURTOSIS:
        kurtosis_finish(key, result);
        break;
      case F_SKEWNESS:
        skewness_finish(key, result);
        break;
      default :
        break;
    }
  }

  public void skewness_finish(String key, Aggregatable result) {
    Skewness ss = (Skewness) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }
    result.removeFields(targetStatField);
    // Skewness needs at least three values. With fewer, the accumulator is still removed and no
    // targetField is written, so two values leave the result without the statistic.
    if (ss.getN() < 3) {
      return;
    }
    result.addField(targetField, ss.getResult());
  }

  public void kurtosis_finish(String key, Aggregatable result) {
    Kurtosis ss = (Kurtosis) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }
    result.removeFields(targetStatField);
    // Kurtosis is written only from four values on. With exactly three, the accumulator is removed
    // and nothing replaces it.
    if (ss.getN() > 3) {
      result.addField(targetField, ss.getResult());
    }
  }

}
