package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for managing and creating Aggregators.
 */
@AutoBindSingleton
@Singleton
public class AggregatorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorFactory.class);

  private Map<String, AggregatorBuilder> buildersMap = new HashMap<>();
  private Map<String, Class<?>> classMap = new HashMap<>();

  @Inject
  public AggregatorFactory(Set<AggregatorBuilder> builders) {
    // When names clash, the first builder in set iteration order wins, and that order is not
    // fixed.
    for (AggregatorBuilder b : builders) {
      if (buildersMap.containsKey(b.getName())) {
        LOG.warn("Duplicate aggregator name '" + b.getName() + "', keeping " +
          buildersMap.get(b.getName()) + ", discarding " + b);
      } else {
        LOG.info("Registering " + b.toString());
        buildersMap.put(b.getName(), b);
        // One instance is built per builder only to record its class for lookups by class name.
        classMap.put(b.getName(), b.newInstance().getClass());
      }
    }
  }

  public Map<String,Class<?>> getClassMap() {
    return Collections.unmodifiableMap(classMap);
  }

  public Map<String, AggregatorBuilder> getBuildersMap() {
    return Collections.unmodifiableMap(buildersMap);
  }

  /**
   * Accepts either a registered name or the full class name of a registered aggregator; returns
   * null if neither matches.
   */
  public String getRegisteredName(String name) {
    // Check if this is a pre-registered name:
    if (buildersMap.containsKey(name)) {
      return name;
    } else {
      // Check if this is a full class name
      for (Map.Entry<String, Class<?>> e : classMap.entrySet()) {
        if (e.getValue().getName().equals(name)) {
          return e.getKey();
        }
      }
    }
    return null;
  }

  /**
   * Create a new Aggregator instance with the given name and parameters.
   *
   * @param name    the name of the Aggregator.
   * @param context the entry parameters for the aggregator.
   * @return a new aggregator implementation.
   */
  public EventAggregator create(String name, AggregationContext context) {
    String registeredName = getRegisteredName(name);
    // Unknown names give null rather than an exception.
    if (registeredName==null) {
      LOG.warn("Unknown aggregator '" + name + "'. We know about " + buildersMap.keySet());
      return null;
    }

    try {
      return buildersMap.get(registeredName).build(context);
    } catch(Exception | Error e) {
      LOG.warn("Error creating aggregator '" + registeredName + "'", e);
      return null;
    }
  }

}
