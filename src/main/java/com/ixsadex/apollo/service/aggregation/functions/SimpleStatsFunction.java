/*
 * Keeps a Commons Math SummaryStatistics per result in a hidden stat field and feeds every numeric
 * source value into it. finishResult reads the one statistic chosen by the spec type, removes the
 * stat field and stores the number in the target field. When writing into events, each event gets
 * the running statistics at once and is finished, so it carries the value computed over all events
 * seen so far.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

/**
 * Calculate simple statistics: count, mean, geometric mean, standard deviation,
 * max, min, sum, sum of squares, sum of logs, variance
 */
@SuppressWarnings("serial")
public class SimpleStatsFunction extends Function {

  public static final String F_COUNT = "count";
  public static final String F_MEAN = "mean";
  public static final String F_GEO_MEAN = "geoMean";
  public static final String F_STDDEV = "stddev";
  public static final String F_MAX = "max";
  public static final String F_MIN = "min";
  public static final String F_SUM = "sum";
  public static final String F_SUM_OF_LOGS = "sumOfLogs";
  public static final String F_SUM_OF_SQUARES = "sumOfSquares";
  public static final String F_VARIANCE = "variance";

  public SimpleStatsFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return true;
    }

    // Created on the first event with values, so a result with no numeric values never gets a stat
    // field.
    SummaryStatistics ss = (SummaryStatistics) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      ss = new SummaryStatistics();
      result.addField(targetStatField, ss);
    }
    for (Number n : values) {
      ss.addValue(n.doubleValue());
    }
    // When writing into events, each event is finished at once, so the running statistics from the
    // result are placed in a stat field on the event first.
    if (toEvent) {
      event.addField(targetStatField, ss);
      finishResult(key, event);
    }
    return true;

  }


  @Override
  public void finishResult(String key, Aggregatable result) {
    SummaryStatistics stat = (SummaryStatistics)result.getFirstFieldValue(targetStatField);
    if (stat == null) {
      return;
    }
    // A type missing from the switch yields 0.
    double val = 0;
    switch (spec.type) {
      case F_MEAN: val = stat.getMean(); break;
      case F_GEO_MEAN: val = stat.getGeometricMean(); break;
      // Commons Math reports the sample (n - 1) form for standard deviation and variance.
      case F_STDDEV: val = stat.getStandardDeviation(); break;
      case F_MAX: val = stat.getMax(); break;
      case F_MIN: val = stat.getMin(); break;
      case F_SUM: val = stat.getSum(); break;
      case F_SUM_OF_LOGS: val = stat.getSumOfLogs(); break;
      case F_SUM_OF_SQUARES: val = stat.getSumsq(); break;
      case F_COUNT: val = stat.getN(); break;
      case F_VARIANCE: val = stat.getVariance(); break;
    }
    // Example with toEvent and mean: values 2 and then 4 give the events 2 and 3. Only the event's
    // stat field is removed, so the result keeps accumulating; a second call on the same object
    // finds no stat and returns.
    result.removeFields(targetStatField);
    result.addField(targetField, val);
  }
}
