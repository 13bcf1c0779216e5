/*
 * Turns cumulative counter samples into the change since the previous sample, remembering the last
 * value seen for each metric name.
 */
package com.ixsadex.apollo.usage;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.HashMap;
import java.util.Map;

public class RateConverter {

  private final Map<String, Long> lastSamples = new HashMap<>();

  public Long convertToRate(MetricValue metric) {
    // A value that is not a Number fails here with ClassCastException, and callers catch it per
    // metric.
    Long num = ((Number) metric.getValue()).longValue();
    Long res;
    if (lastSamples.containsKey(metric.getName())) {
      Long lastVal = lastSamples.get(metric.getName());
      if (num >= lastVal) {
        res = num - lastVal;
      } else {
        // A drop below the last sample is treated as a counter reset, so the raw value is
        // returned. For example, after a last value of 100, a new 30 gives 30, while a new 130
        // also gives 30.
        res = num;
      }
    } else {
      // The first sample of a name has no baseline, so the whole cumulative value is returned.
      res = num;
    }
    lastSamples.put(metric.getName(), num);
    return res;
  }
}
