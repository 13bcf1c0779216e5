package com.ixsadex.apollo.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context for aggregation for a single instance of Aggregator.
 */
public class AggregationContext implements RemovalListener<String, Aggregatable> {
  
  private static final Logger LOG = LoggerFactory.getLogger(AggregationContext.class);
  
  public static final String INPUT_COUNT = "input";
  public static final String OUTPUT_COUNT = "output";
  public static final String SKIPPED_COUNT = "skipped";
  public static final String PROCESSED_COUNT = "processed";
  public static final String FAILED_COUNT = "failed";
  public static final String CACHE_SIZE = "cacheSize";
  public static final String DEFAULT_KEY = "__default_key__";

  private long aggregationTime;
  private long referenceTime;
  private AggregationType aggregationType;
  private AggregationCollector collector;
  private String aggregationJobId;
  private String eventType;
  private Map<String, AtomicLong> counters = new HashMap<String, AtomicLong>();
  private MetricRegistry metricRegistry;

  private LoadingCache<String, Aggregatable> aggregationCache;
  private List<AggregationContextListener> listeners = new ArrayList<AggregationContextListener>();

  private int cacheSize = 1000;
  
  private Map<String, Object> properties = new HashMap<String, Object>();

  /**
   * The single-argument constructor is the only one that builds the cache. With a null type,
   * setAggregationType never reaches setCacheSize, so result and cache methods throw
   * NullPointerException until setCacheSize or setAggregationType is called with a non-null type.
   */
  public AggregationContext(AggregationType aggregationType) {
    // Reference and aggregation times start as the same instant. Each can be changed later on its
    // own.
    this.referenceTime = System.currentTimeMillis();
    this.aggregationTime = referenceTime;
    this.setAggregationType(aggregationType);
  }

  public AggregationContext() {
    this(null);
  }

  /**
   * @return true if aggregation cache is not empty.
   */
  public boolean hasResults() {
    return aggregationCache.size() > 0;
  }

  /**
   * Get aggregation results for a given key.
   * 
   * @param key
   *          key to look up. NOTE: if {@link AggregationType#groupingFields} is not initialized in
   *          this context then the typical value of the key is {@link AggregationContext#DEFAULT_KEY}.
   *          See also {@link #createTupleKey(Map)}.
   * 
   * @return result if present, or null
   */
  public Aggregatable getResult(String key) {
    return aggregationCache.getIfPresent(key);
  }

  /**
   * @return a live view of the current aggregation results, backed by the internal cache.
   */
  public Map<String, Aggregatable> getResults() {
    return aggregationCache.asMap();
  }

  /**
   * Set the new aggregation result under a specified key.
   * 
   * @param key
   * @param result
   */
  public void setResult(String key, Aggregatable result) {
    aggregationCache.put(key, result);
  }

  /**
   * Remove the result for a given key.
   * 
   * @param key
   * @return removed value
   */
  public Aggregatable discardResult(String key) {
    // The value is read before invalidate because invalidate returns nothing. An explicit removal
    // also never reaches the listeners.
    Aggregatable a = aggregationCache.getIfPresent(key);
    aggregationCache.invalidate(key);
    return a;
  }

  /**
   * Remove all results from the cache, without passing them to the listeners.
   */
  public void discardAllResults() {
    aggregationCache.invalidateAll();
  }

  /**
   * @param time aggregation execution time stamp.
   */
  public void setAggregationTime(long time) {
    aggregationTime = time;
  }

  /**
   * @return aggregation execution time stamp.
   */
  public long getAggregationTime() {
    return aggregationTime;
  }

  /**
   * Set aggregation parameters. This affects the type of results ({@link Aggregatable}) that are
   * stored in the context.
   * 
   * @param aggregationType
   */
  public void setAggregationType(AggregationType aggregationType) {
    this.aggregationType = aggregationType;
    if (aggregationType == null) {
      this.eventType = null;
    } else {
      // signalTypes is never null on an AggregationType built by its constructor, so only its size
      // is checked. With no signal types the type id is used, and with several they are joined by
      // '|', e.g. ["click","view"] gives "click|view".
      if (aggregationType.signalTypes.isEmpty()) {
        this.eventType = aggregationType.id;
      } else if (aggregationType.signalTypes.size() == 1) {
        this.eventType = aggregationType.signalTypes.get(0);
      } else {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < aggregationType.signalTypes.size(); i++) {
          if (i > 0) {
            sb.append('|');
          }
          sb.append(aggregationType.signalTypes.get(i));
        }
        this.eventType = sb.toString();
      }
      // A cacheSize parameter overrides the current size and persists in this context. It must
      // parse as an int or NumberFormatException is thrown. A non-positive value falls back to
      // 1000 in setCacheSize.
      Object o = aggregationType.getParameter(AggregationType.PARAM_CACHE_SIZE);
      if (o != null) {
        cacheSize = Integer.parseInt(String.valueOf(o));
      }
      // The cache is rebuilt on every non-null type change, so results held under the previous
      // type are discarded.
      setCacheSize(cacheSize);
    }
  }
  
  /**
   * Set a new maximum size for the aggregation cache. NOTE: previous aggregation results are discarded.
   * @param csize
   */
  public void setCacheSize(int csize) {
    if (aggregationCache != null) {
      // invalidateAll is an explicit removal, so listeners are not told about discarded results.
      // cleanUp then runs pending maintenance before the old cache is dropped.
      aggregationCache.invalidateAll();
      aggregationCache.cleanUp();
    }
    // Zero or a negative size means the default of 1000 entries.
    cacheSize = csize > 0 ? csize : 1000;
    // Entries evicted for size are passed to onRemoval, which hands them to the listeners. The
    // loader reads the collector when a value is loaded, not when the cache is built. If no
    // collector is set, it returns null, which makes a loading get fail.
    aggregationCache = CacheBuilder.newBuilder().maximumSize(cacheSize)
        .removalListener(this).recordStats()
        .build(new CacheLoader<String, Aggregatable>() {
          @Override
          public Aggregatable load(String key) {
            if (collector != null) {
              return collector.newInstance();
            } else {
              return null;
            }
          }});    
  }
  
  /**
   * @return current cache size
   */
  public int getCacheSize() {
    return cacheSize;
  }

  /**
   * @return the aggregationType that governs the execution.
   */
  public AggregationType getAggregationType() {
    return aggregationType;
  }

  /**
   * Set a unique ID of this aggregation job.
   * 
   * @param aggrJobId
   */
  public void setAggregationJobId(String aggrJobId) {
    this.aggregationJobId = aggrJobId;
  }

  /**
   * @return aggregation job ID.
   * 
   * @see #setAggregationJobId(String)
   */
  public String getAggregationJobId() {
    return aggregationJobId;
  }

  /**
   * Set the event type names used in the aggregations.
   */
  public void setEventType(String type) {
    eventType = type;
  }

  /**
   * @return current eventType
   */
  public String getEventType() {
    return eventType;
  }

  /**
   * Create a key for a tuple of values.
   * 
   * @param tuple map of field values, typically defined via {@link AggregationType#groupingFields}.
   * @return a string with the naive representation of the tuple. This string may be used to retrieve
   * actual results.
   * 
   * @see #getResult(String)
   */
  public static final String createTupleKey(Map<String, Object> tuple) {
    // Null and empty tuples share one key, so ungrouped results all land under DEFAULT_KEY.
    if (tuple == null || tuple.isEmpty()) {
      return DEFAULT_KEY;
    }
    StringBuilder sb = new StringBuilder("{");
    // use TreeSet to sort keys alphabetically
    Set<String> keys = new TreeSet<String>(tuple.keySet());
    for (String k : keys) {
      // A length above 1 means at least one pair follows the opening brace. For example, {b=2,
      // a=1} gives "{a=1,b=2}". Values are not escaped, so different tuples can produce the same
      // string.
      if (sb.length() > 1) {
        sb.append(',');
      }
      sb.append(k);
      sb.append('=');
      sb.append(String.valueOf(tuple.get(k)));
    }
    sb.append('}');
    return sb.toString();
  }

  /**
   * Increment an aggregation counter.
   * 
   * @param name counter name
   * 
   * @return new value of the count (the first increment would be 1L)
   */
  public long incrementCounter(String name) {
    return ensureCounter(name).incrementAndGet();
  }

  /**
   * Increment an aggregation counter by given value.
   * 
   * @param name counter name
   * @param val delta value
   * @return new value of the counter
   */
  public long incrementCounter(String name, long val) {
    return ensureCounter(name).addAndGet(val);
  }

  /**
   * Set an absolute counter value.
   * 
   * @param name counter name
   * @param val new value
   */
  public void setCounter(String name, long val) {
    ensureCounter(name).set(val);
  }

  /**
   * Get current value of a counter.
   * 
   * @param name counter name
   * @return current value of the counter
   */
  public long getCounter(String name) {
    return ensureCounter(name).get();
  }

  /**
   * Get current values of all counters.
   */
  public Map<String, AtomicLong> getCounters() {
    // The copy shields the map from later additions, but the AtomicLong values are shared, so
    // their counts keep changing.
    return new HashMap<String, AtomicLong>(counters);
  }

  private AtomicLong ensureCounter(String name) {
    // Double-checked creation locks only when the counter is missing. The unsynchronized first get
    // on a HashMap is not guarded against concurrent puts.
    AtomicLong cnt = counters.get(name);
    if (cnt == null) {
      synchronized (counters) {
        cnt = counters.get(name);
        if (cnt == null) {
          cnt = new AtomicLong();
          counters.put(name, cnt);
        }
      }
    }
    return cnt;
  }

  public void clearCounters() {
    // Not synchronized with ensureCounter. A counter held by a caller at that moment keeps
    // counting but is no longer in the map.
    counters.clear();
  }

  /**
   * @return the metricRegistry
   */
  public MetricRegistry getMetricRegistry() {
    // Created lazily and not synchronized, so concurrent first calls may each create a registry.
    if (metricRegistry == null) {
      metricRegistry = new MetricRegistry();
    }
    return metricRegistry;
  }

  /**
   * @param metricRegistry
   *          the metricRegistry to set
   */
  public void setMetricRegistry(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  @Override
  public String toString() {
    return "AggregationContext [aggregationTime="
        + aggregationTime + ", aggregationType=" + aggregationType
        + ", results=" + getResults() + ", aggregationJobId="
        + aggregationJobId + ", eventType=" + eventType + ", counters="
        + counters + ", properties=" + properties + "]";
  }

  @Override
  public void onRemoval(RemovalNotification<String, Aggregatable> notification) {
    RemovalCause cause = notification.getCause();
    // EXPLICIT removals come from invalidate or invalidateAll, REPLACED ones from put-replace, and
    // both are dropped. Size eviction and other causes are forwarded so their results can still be
    // emitted. With no listener they are only logged.
    if (cause != RemovalCause.EXPLICIT && cause != RemovalCause.REPLACED) {
      if (listeners.isEmpty()) {
        LOG.warn("No listeners - discarding cache entry=" + notification);
      } else {
        for (AggregationContextListener lsn : listeners) {
          lsn.onRemoval(notification.getKey(), notification.getValue());
        }
      }
    }    
  }
  
  public static interface AggregationContextListener {
    public void onRemoval(String key, Aggregatable aggregate);
  }
  
  public void addListener(AggregationContextListener lsn) {
    // A listener registered twice is still called only once per removal.
    if (!listeners.contains(lsn)) {
      listeners.add(lsn);
    }
  }
  
  public void removeListener(AggregationContextListener lsn) {
    listeners.remove(lsn);
  }

  /**
   * @return the collector
   */
  public AggregationCollector getCollector() {
    return collector;
  }

  /**
   * @param collector the collector to set
   */
  public void setCollector(AggregationCollector collector) {
    this.collector = collector;
  }

  /**
   * Get the reference time stamp used to calculate relative
   * values of signal timestamps.
   */
  public long getReferenceTime() {
    return referenceTime;
  }

  /**
   * Set the reference time stamp for relative values of signal timestamp
   * field.
   */
  public void setReferenceTime(long referenceTime) {
    this.referenceTime = referenceTime;
  }

}
