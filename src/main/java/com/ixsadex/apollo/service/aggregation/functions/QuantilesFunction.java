/*
 * Estimates the distribution of numeric field values with a t-digest. Each event's numeric values
 * are added to a digest kept on the result under targetStatField. finishResult then removes the
 * digest and writes either evenly spaced quantiles or a histogram of centroid means and counts.
 * With toEvent the digest is also put on the event and finished there right away, while the result
 * keeps accumulating. The constructor checks the quantile count, which fixes the step between
 * quantile points.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.tdunning.math.stats.Centroid;
import com.tdunning.math.stats.TDigest;

import java.util.List;

/**
 * Quantiles and histogram functions.
 */
public class QuantilesFunction extends Function {

  public static final String F_QUANTILES = "quantiles";
  public static final String F_HISTOGRAM = "histogram";
  public static final String SP_QUANTILES = "quantiles";
  public static final String SP_QUANTILES_MULTIVAL = "multiValued";
  public static final int DEFAULT_NUM_QUANTILES = 10;

  private double quantileFract = 0.10D;
  private boolean quantileMultival = false;
  private int quantileNum = DEFAULT_NUM_QUANTILES;

  public QuantilesFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);
    Number n = getNumericParam(SP_QUANTILES);
    if (n != null) {
      // intValue truncates, so 2.9 becomes 2, and any value below 2 after truncation fails
      // construction.
      quantileNum = n.intValue();
      if (quantileNum < 2) {
        throw new Exception("quantiles should be > 1");
      }
    }
    // This is the step between quantile points, so 4 quantiles give 0.25.
    quantileFract = 1.0D / quantileNum;
    quantileMultival = getBooleanParam(SP_QUANTILES_MULTIVAL, false);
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
      case F_QUANTILES :
        quantiles(key, event);
        break;
      case F_HISTOGRAM:
        histogram(key, event);
        break;
      default :
        break;
    }
    return true;
  }

  public void histogram(String key, Aggregatable event) {
    quantiles(key, event);
    if (toEvent) {
      histogram_finish(key, event);
    }
  }

  public void quantiles(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<Number> values = getNumericValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    TDigest td = (TDigest)result.getFirstFieldValue(targetStatField);
    if (td == null) {
      // Compression 100 bounds how many centroids the digest keeps.
      td = TDigest.createArrayDigest(100D);
      result.addField(targetStatField, td);
    }
    for (Number n : values) {
      td.add(n.doubleValue());
    }
    if (toEvent) {
      event.addField(targetStatField, td);
    }
    // Histogram skips this step because histogram() finishes the event itself after this call
    // returns.
    if (F_QUANTILES.equals(spec.type) && toEvent) {
      quantiles_finish(key, event);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    switch (spec.type) {
      case F_QUANTILES:
        quantiles_finish(key, result);
        break;
      case F_HISTOGRAM:
        histogram_finish(key, result);
        break;
      default :
        break;
    }
  }

  public void histogram_finish(String key, Aggregatable result) {
    TDigest td = (TDigest)result.getFirstFieldValue(targetStatField);
    if (td == null) {
      return;
    }
    result.removeFields(targetStatField);
    long numCentroids = td.size();
    // When td.size() is below 2, the stat field has already been removed, but no histogram is
    // written.
    if (numCentroids < 2) {
      return;
    }
    Centroid prev = null;
    int count = 0;
    for(Centroid c: td.centroids()) {
      if (prev != null) {
        // Adjacent centroids with equal means merge into one bucket, so the means and counts lists
        // stay parallel. For example, centroids 1(2), 1(3), 5(1) give means 1, 5 and counts 5, 1.
        if (prev.mean() == c.mean()) {
          count += c.count();
          continue;
        } else {
          // new centroid, flush old
          result.addField("means." + targetField, prev.mean());
          result.addField("counts." + targetField, count);
        }
      }
      count = c.count();
      prev = c;
    }
    if (prev != null) {
      result.addField("means." + targetField, prev.mean());
      result.addField("counts." + targetField, count);
    }
  }

  public void quantiles_finish(String key, Aggregatable result) {
    TDigest td = (TDigest)result.getFirstFieldValue(targetStatField);
    if (td == null) {
      return;
    }
    result.removeFields(targetStatField);
    long numCentroids = td.size();
    if (numCentroids < 2) {
      return;
    }
    double q;
    double quant;
    // The loop runs quantileNum + 1 times so that both ends are included, so 4 quantiles query 0,
    // 0.25, 0.5, 0.75 and 1.0.
    for (int i = 0; i <= quantileNum; i++) {
      q = i * quantileFract;
      quant = td.quantile(q);
      if (quantileMultival) {
        result.addField(targetField, quant);
      } else {
        // Single-valued output names each point by its index, from 0.<target> through 4.<target>
        // for 4 quantiles.
        result.addField(i + "." + targetField, quant);
      }
    }
  }

}
