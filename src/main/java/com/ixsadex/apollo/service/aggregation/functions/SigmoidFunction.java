/*
 * Sums each event's numeric values into a Double target field and squashes the total with
 * intercept + weight * tanh(slope * x). In final mode the raw sums accumulate and the curve is
 * applied once in finishResult. Otherwise each event's sum passes through the curve before it is
 * added.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

/**
 * Apply sigmoid operation
 */
@SuppressWarnings("serial")
public class SigmoidFunction extends Function {

  public static final String SP_SIG_WEIGHT = "weight";
  public static final String SP_SIG_INTERCEPT = "intercept";
  public static final String SP_SIG_SLOPE = "slope";
  public static final String SP_SIG_FINAL = "final";

  /**
   * True applies the curve once to the finished total; false applies it to each event's sum.
   */
  private boolean sigmoidFinal = true;
  private double sigmoidIntercept = 0, sigmoidSlope = 1, sigmoidW = 1;

  public SigmoidFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);

    // Missing parameters keep the defaults weight 1, intercept 0 and slope 1, which give plain
    // tanh(x).
    Number n = getNumericParam(SP_SIG_WEIGHT);
    if (n != null) {
      sigmoidW = n.doubleValue();
    }

    n = getNumericParam(SP_SIG_INTERCEPT);
    if (n != null) {
      sigmoidIntercept = n.doubleValue();
    }
    n = getNumericParam(SP_SIG_SLOPE);
    if (n != null) {
      sigmoidSlope = n.doubleValue();
    }
    sigmoidFinal = getBooleanParam(SP_SIG_FINAL, true);

  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return true;
    }


    // The stored target value must be a Double; when absent, accumulation starts at 0.
    Double Res = (Double) getFirstFieldValue(event, result, targetField, toEvent);
    if (Res == null ) {
      Res = new Double(0);
    }
    double res = Res.doubleValue();

    double val = 0;
    for (Number n : values) {
      val += n.doubleValue();
    }
    if (sigmoidFinal) {
      res += val;
    } else {
      // Example: with the defaults and values 1 and 2, val is 3 and tanh(3) ≈ 0.995 is added to
      // res.
      val = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, val);
      res += val;
    }

    setField(event, result, targetField, res);

    // When writing into events, finishResult runs on the event at once, and in final mode replaces
    // its running sum with the curve value.
    if (toEvent) {
      finishResult(key, event);
    }
    return true;
  }

  private double sigmoid(double intercept, double weight, double slope, double val) {
    // For a positive weight the output lies between intercept - weight and intercept + weight; x =
    // 0 gives the intercept.
    return intercept + weight * Math.tanh(slope * val);
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    Double v = (Double)result.getFirstFieldValue(targetField);
    if (v == null) {
      return;
    }
    // In non-final mode the curve was already applied per event, so the sum is kept as is.
    if (sigmoidFinal) {
      v = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, v);
      result.setField(targetField, v);
    }
  }
}
