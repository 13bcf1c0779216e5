/*
 * Estimates either the top k items, with a StreamSummary, or the count of distinct items, with a
 * HyperLogLog. The spec type picks which. The estimator is stored in a hidden stat field on the
 * result and fed per event. The matching finish method turns it into target fields and removes the
 * stat field. When writing into events, each event gets the running estimator and is finished at
 * once.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

/**
 * Calculate top K items using {@link com.clearspring.analytics.stream.StreamSummary StreamSummary}
 * and/or unique item count (cardinality) using {@link com.clearspring.analytics.stream.cardinality.HyperLogLog HyperLogLog}
 */
@SuppressWarnings("serial")
public class StreamSummaryFunction extends Function {
  public static final String F_TOPK = "topk";
  public static final String F_CARDINALITY = "cardinality";
  public static final String SP_ERROR = "error";
  public static final double DEFAULT_STD_ERROR = 0.01;
  public static final int DEFAULT_TOP_K = 10;
  public static final String SP_K = "k";

  private int topK = DEFAULT_TOP_K;
  /**
   * Passed to the HyperLogLog constructor as its relative standard deviation.
   */
  private double hllStddev = DEFAULT_STD_ERROR;

  public StreamSummaryFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);

    Number n = getNumericParam(SP_ERROR);
    if (n != null) {
      double d = n.doubleValue();
      // The error must exceed 0.0001; exactly 0.0001 throws, so the function cannot be built.
      if (d > 0.0001) {
        hllStddev = d;
      } else {
        throw new Exception("error " + d + " must be > 0.0001");
      }
    }
    n = getNumericParam(SP_K);
    // A missing or non-positive k falls back to 10; for example k = 0 or k = -5 both give 10.
    if (n == null) {
      topK = DEFAULT_TOP_K;
    } else {
      int cnt = n.intValue();
      if (cnt > 0) {
        topK = cnt;
      } else {
        topK = DEFAULT_TOP_K;
      }
    }
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    switch (spec.type) {
      case F_TOPK: topk(key, event); break;
      case F_CARDINALITY: cardinality(key, event); break;
    }
    return true;
  }

  /**
   * Add supplied values to the HyperLogLog estimator.
   *
   * @param key
   * @param event
   */
  public void cardinality(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    // Cardinality hashes the string form of values, while topk counts the raw objects.
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    // One estimator per result key, created on the first event with values.
    HyperLogLog hll = (HyperLogLog) result.getFirstFieldValue(targetStatField);
    if (hll == null) {
      hll = new HyperLogLog(hllStddev);
      result.addField(targetStatField, hll);
    }
    for (Object o : values) {
      hll.offer(o);
    }
    if (toEvent) {
      // The event gets the estimate of every value seen so far, while the result keeps its
      // estimator for later events.
      event.addField(targetStatField, hll);
      cardinality_finish(key, event);
    }
  }

  /**
   * Add supplied values to the StreamSummary estimator.
   *
   * @param key
   * @param event
   */
  public void topk(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<Object> values = getValues(event, result);
    if (values.isEmpty()) {
      return;
    }

    StreamSummary<Object> ss = (StreamSummary<Object>) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      int capacity;
      // The summary tracks ten times k counters, at least 100, so the reported top items are
      // chosen from a wider pool; k = 5 gives 100, k = 25 gives 250.
      if (topK > DEFAULT_TOP_K) {
        capacity = topK * 10;
      } else {
        capacity = DEFAULT_TOP_K * 10;
      }

      ss = new StreamSummary<Object>(capacity);
      result.addField(targetStatField, ss);
    }

    for (Object o : values) {
      ss.offer(o);
    }
    if (toEvent) {
      event.addField(targetStatField, ss);
      topk_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_TOPK: topk_finish(key, result); break;
      case F_CARDINALITY: cardinality_finish(key, result); break;
    }
  }

  public void topk_finish(String key, Aggregatable result) {
    StreamSummary<Object> ss = (StreamSummary<Object>) result.getFirstFieldValue(targetStatField);
    if (ss == null) {
      return;
    }

    // Returns at most topK counters, highest count first.
    List<Counter<Object>> counters = ss.topK(topK);
    if (!counters.isEmpty()) {
      for (Counter<Object> c : counters) {
        // Three parallel fields, one entry per counter in the same order: with targetField "top",
        // the nth entries of counts.top, errors.top and values.top describe one item.
        result.addField("counts." + targetField, c.getCount());
        result.addField("errors." + targetField, c.getError());
        result.addField("values." + targetField, c.getItem());
      }
    }
    // Removed after reading, so a second finish call finds nothing and returns.
    result.removeFields(targetStatField);
  }

  public void cardinality_finish(String key, Aggregatable result) {

    HyperLogLog hll = (HyperLogLog) result.getFirstFieldValue(targetStatField);
    if (hll == null) {
      return;
    }
    result.removeFields(targetStatField);
    // Stores the estimate as a long.
    result.addField(targetField, hll.cardinality());
  }
}
