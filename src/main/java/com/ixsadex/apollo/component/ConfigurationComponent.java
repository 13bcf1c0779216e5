package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.SignalConstants;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Typed access to the installed Archaius configuration (system properties, environment, local
 * files, ZooKeeper, classpath defaults). Every getter reads the current value, except
 * {@link #solrCommitWithin}, which follows its property through a callback.
 */
@AutoBindSingleton
@Singleton
public class ConfigurationComponent {

  public static final String APP_HOSTNAME = "com.ixsadex.apollo.app.hostname";
  public static final String APP_PORT = "com.ixsadex.apollo.app.port";
  public static final String APP_CONTEXT_PATH = "com.ixsadex.apollo.app.contextPath";
  public static final String DEFAULT_APP_HOSTNAME = "127.0.0.1";
  public static final int DEFAULT_APP_PORT = 8764;
  public static final String DEFAULT_APP_CONTEXT_PATH = "/api/apollo";
  public static final String APP_VERSION = "com.ixsadex.apollo.app.version";
  public static final String APP_BUILD_NUMBER = "com.ixsadex.apollo.app.buildNumber";
  public static final String APP_GIT_COMMIT = "com.ixsadex.apollo.app.gitCommit";
  public static final String LOG_ENABLED = "com.ixsadex.apollo.log.enabled";
  public static final String LOG_LEVEL = "com.ixsadex.apollo.log.level";
  public static final String USAGE_MONITOR_ENABLED = "com.ixsadex.apollo.usage.enabled";
  public static final String USAGE_MONITOR_TEST_MODE = "com.ixsadex.apollo.usage.testMode";
  public static final String SOLR_COMMIT_WITHIN = "com.ixsadex.apollo.solr.commitWithin";
  public static final String SEARCH_LOGS_PREFIX = "com.ixsadex.apollo.solr.searchlogs.";
  public static final String SEARCH_LOGS_SUFFIX = "_logs";

  /**
   * commitWithin (ms) given to the Solr collections this platform creates.
   */
  public volatile int solrCommitWithin;

  /**
   * The installed Archaius instance; getConfiguration casts it to AggregatedConfiguration.
   */
  private final AbstractConfiguration configuration;

  @Inject
  public ConfigurationComponent(ZooKeeperConfigurationComponent zkConfiguration, MetricRegistry metricRegistry) {
    configuration = ConfigurationManager.getConfigInstance();
    // Read once here, then refreshed by the callback. The 10000 ms default also applies once the
    // property is removed.
    solrCommitWithin = getInt(SOLR_COMMIT_WITHIN, 10000);
    // Registered through setCallback, so only after-update events for this exact key reach it.
    setCallback(SOLR_COMMIT_WITHIN, new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        solrCommitWithin = getInt(SOLR_COMMIT_WITHIN, 10000);
      }
    });
  }

  public AggregatedConfiguration getConfiguration() {
    // Throws ClassCastException if the installed configuration is not an AggregatedConfiguration.
    return (AggregatedConfiguration) configuration;
  }

  public String getString(String key, String defaultValue) {
    return configuration.getString(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return configuration.getInt(key, defaultValue);
  }

  public String getAppHostname() {
    return getString(APP_HOSTNAME, DEFAULT_APP_HOSTNAME);
  }

  public int getAppPort() {
    return getInt(APP_PORT, DEFAULT_APP_PORT);
  }

  public String getAppVersion() {
    return getString(APP_VERSION, "unknown");
  }

  public String getBuildNumber() {
    return getString(APP_BUILD_NUMBER, "unknown");
  }

  public String getGitCommit() {
    return getString(APP_GIT_COMMIT, "unknown");
  }

  /**
   * Whether application logs are also written to the Solr "logs" collection.
   */
  public boolean loggingEnabled() {
    return configuration.getBoolean(LOG_ENABLED, false);
  }

  public String logLevel() {
    return getString(LOG_LEVEL, "WARN");
  }

  /**
   * Calls the listener after each change of the key's value, whichever source it was changed in.
   */
  public void setCallback(final String key, final ConfigurationListener listener) {
    configuration.addConfigurationListener(new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        // Commons Configuration reports each change twice, before and after the update, so only
        // the after event is passed on, when the new value can be read. Every key reaches this
        // listener, so events are filtered by name. An event with no property name, such as a
        // whole clear, never matches.
        if (!event.isBeforeUpdate() && key.equals(event.getPropertyName())) {
          listener.configurationChanged(event);
        }
      }
    });
  }

  public boolean usageMonitorEnabled() {
    return configuration.getBoolean(USAGE_MONITOR_ENABLED, false);
  }

  /**
   * In test mode the usage monitor only logs, every minute.
   */
  public boolean usageMonitorTestMode() {
    return configuration.getBoolean(USAGE_MONITOR_TEST_MODE, false);
  }

  /**
   * Signals of "products" go to "products_signals".
   */
  public String getSolrSignalCollection(String collection) {
    return collection + SignalConstants.DEFAULT_SOLR_SIGNAL_SUFFIX;
  }

  /**
   * Aggregated signals of "products" go to "products_signals_aggr", and so do those of its signals
   * collection "products_signals" (aggregation jobs name the collection they read).
   */
  public String getSolrSignalAggrCollection(String collection) {
    // The suffix test keeps "products_signals" from becoming "products_signals_signals_aggr"; it
    // maps to "products_signals_aggr".
    String signals = collection.endsWith(SignalConstants.DEFAULT_SOLR_SIGNAL_SUFFIX) ? collection : getSolrSignalCollection(collection);
    return signals + SignalConstants.DEFAULT_SOLR_SIGNAL_AGGR_SUFFIX;
  }

  /**
   * Search logs of "products" go to "products_logs".
   */
  public String getSearchLogsCollectionName(String collection) {
    return collection + SEARCH_LOGS_SUFFIX;
  }

  /**
   * com.ixsadex.apollo.solr.searchlogs.&lt;search logs collection&gt;.clusterName, else
   * com.ixsadex.apollo.solr.searchlogs.default.clusterName, else "default".
   */
  public String getSearchLogsClusterName(String collection) {
    // subset strips the prefix, so "clusterName" is looked up relative to each subset. The
    // per-collection subset is tried first.
    return getPropertyFromConfigurations("clusterName", SignalConstants.DEFAULT_SIGNAL_SEARCH_CLUSTER,
        configuration.subset(SEARCH_LOGS_PREFIX + getSearchLogsCollectionName(collection)),
        configuration.subset(SEARCH_LOGS_PREFIX + "default"));
  }

  /**
   * The key's value from the first configuration that has it, else dflt. The value is converted to
   * the type of dflt when that is a String, Integer, Long, Double or Boolean; null configurations
   * are skipped.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPropertyFromConfigurations(String key, T dflt, Configuration... configs) {
    for (Configuration config : configs) {
      // The first configuration that contains the key wins, even if its value is empty.
      if (config == null || !config.containsKey(key)) {
        continue;
      }
      // A null dflt matches none of the types below, so the raw property is returned.
      if (dflt instanceof String) {
        return (T) config.getString(key);
      } else if (dflt instanceof Integer) {
        return (T) Integer.valueOf(config.getInt(key));
      } else if (dflt instanceof Long) {
        return (T) Long.valueOf(config.getLong(key));
      } else if (dflt instanceof Double) {
        return (T) Double.valueOf(config.getDouble(key));
      } else if (dflt instanceof Boolean) {
        return (T) Boolean.valueOf(config.getBoolean(key));
      } else {
        // Other types are returned as stored, through an unchecked cast; a wrong type shows up as
        // ClassCastException at the caller.
        return (T) config.getProperty(key);
      }
    }
    return dflt;
  }
}
