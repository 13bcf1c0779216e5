/*
 * Sends the application's own log events as Solr documents into the "logs" collection.
 * Configuration callbacks switch this on and off and change its level. init registers listeners
 * for the enabled and level properties, then applies the current values once. apply holds a
 * Curator inter-process mutex, drops any previous appender named "apollo", and, when enabled,
 * checks for a default search cluster, creates the collection if it is missing and attaches a new
 * SolrAppender to the root logger. SolrAppender turns each event into a document through
 * LogEventConverter and hands it to a buffering Solr server, using a thread-context marker to drop
 * events raised while an append is in progress.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.filter.ThresholdFilter;
import org.apache.logging.log4j.spi.StandardLevel;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class SolrLoggingComponent {
  private static final Logger LOG = LoggerFactory.getLogger(SolrLoggingComponent.class);

  /**
   * apply finds the old appender by this name before adding a new one, so one apply call leaves at
   * most one appender with this name on the root logger.
   */
  private static final String APPENDER_NAME = "apollo";
  /**
   * Also names the per-collection configuration subset "com.ixsadex.apollo.solr.log.logs" and is
   * the key for the commitWithin lookup in append.
   */
  public static final String COLLECTION_NAME = "logs";
  /**
   * Resolves to "/locks/SolrLoggingComponent"; every process whose Curator client reaches the same
   * ensemble shares this mutex path, so their apply calls run one at a time.
   */
  private static final String LOCK_ZNODE = "/locks/" + SolrLoggingComponent.class.getSimpleName();

  private final SearchClusterComponent searchClusterComponent;
  private final CollectionComponent collectionComponent;
  private final ConfigurationComponent configurationComponent;
  private final CollectionManager collectionManager;
  private final SearchClusterStore searchClusterStore;
  private final CuratorComponent curatorComponent;

  /**
   * Only stores collaborators; no logger or collection work happens until init runs at the
   * WhenReady stage.
   */
  @Inject
  public SolrLoggingComponent(SearchClusterComponent searchClusterComponent, CollectionComponent collectionComponent, CollectionManager collectionManager,
                              ConfigurationComponent configurationComponent, CuratorComponent curatorComponent, SearchClusterStore searchClusterStore) {
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.searchClusterStore = searchClusterStore;
    this.curatorComponent = curatorComponent;
  }

  /**
   * Each callback reads the other property back from configurationComponent, so a change to either
   * property rebuilds the appender with both current values.
   */
  @WhenReady
  public void init(CollectionComponent collectionComponent,
                   SearchClusterComponent.DefaultSolrClient defaultSolrClient) throws Exception, RESTError {
    // Configure listeners for the properties we care about
    configurationComponent.setCallback("com.ixsadex.apollo.log.enabled", new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        try {
          logConfigurationEvent(event);
          // Boolean.parseBoolean treats anything but "true" (any case) as false; a null value
          // throws on toString, and the multi-catch below logs it instead of propagating.
          apply(Boolean.parseBoolean(event.getPropertyValue().toString()),
                configurationComponent.logLevel());
        } catch (Exception | RESTError e) {
          LOG.warn("Got exception when applying configuration for sending application logs to Solr", e);
        }
      }
    });
    configurationComponent.setCallback("com.ixsadex.apollo.log.level", new ConfigurationListener() {
      @Override
      public void configurationChanged(ConfigurationEvent event) {
        logConfigurationEvent(event);
        try {
          apply(configurationComponent.loggingEnabled(), event.getPropertyValue().toString());
        } catch (Exception | RESTError e) {
          LOG.warn("Got exception when applying configuration for sending application logs to Solr", e);
        }
      }
    });

    // Apply the current configuration
    apply(configurationComponent.loggingEnabled(), configurationComponent.logLevel());
  }

  private void logConfigurationEvent(ConfigurationEvent event) {
    LOG.debug("ConfigurationEvent [ propertyName=" + event.getPropertyName() +
            ", propertyValue=" + event.getPropertyValue() +
            ", isBeforeUpdate=" + event.isBeforeUpdate() +
            ", type=" + event.getType() +
            ", source" + event.getSource());
  }

  /**
   * Enable or disable logging, and the level of logging
   */
  public void apply(boolean enabled, String logLevel) throws Exception, RESTError {
    // A new mutex object per call on the shared path; acquire blocks with no timeout, and the
    // finally releases it on every exit, including the early returns.
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    lock.acquire();
    try {
      LOG.info((enabled ? "Enabling" : "Disabling") + " logging application exceptions in Solr collection");

      // Get the root logger and remove any existing appender with the name of APPENDER_NAME
      org.apache.logging.log4j.Logger logger = LogManager.getRootLogger();
      // The cast needs log4j-core as the active Log4j implementation; otherwise a
      // ClassCastException leaves apply after the lock is released.
      org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) logger;

      Appender appender = coreLogger.getAppenders().get(APPENDER_NAME);
      // Removing first means disabling just detaches the appender, and a level change takes effect
      // by swapping in a new instance.
      if (appender != null) {
        coreLogger.removeAppender(appender);
      }

      if (enabled) {
        ItemReadStore.ItemAndVersion<SearchCluster> existingSC = searchClusterStore.getItem("default");
        // Returning here leaves the old appender already removed, so Solr logging stays off until
        // a later apply finds the cluster.
        if (!existingSC.isPresent()) {
          LOG.warn("Skipping enabling logging feature because there's no SearchCluster registered in the system");
          return;
        }

        String collectionName = COLLECTION_NAME;

        // The literal "default" is the fallback cluster name; the collection-specific subset and
        // the shared default subset are the places searched.
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName",
                                                                           "default",
                                           configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + collectionName),
                                           configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"));

        // The live-node cache of this client supplies the numShards default below.
        SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForSearchCluster(searchClusterName);

        // Create the collection
        // Collection settings may be overridden in the configuration, e.g.:
        // com.ixsadex.apollo.solr.log.default.replicationFactor: 4
        // com.ixsadex.apollo.solr.log.logs.numShards: 3
        if (!collectionComponent.hasCollection(collectionName)) {
          int commitWithin = configurationComponent.solrCommitWithin;
          Collection logCollection = new Collection(collectionName, new Date(), searchClusterName, commitWithin, null);
          logCollection.type = Collection.CollectionType.LOGS;
          // These subsets are keyed by cluster name rather than collection name, e.g.
          // com.ixsadex.apollo.solr.log.default.replicationFactor for cluster "default"; unset
          // gives 1.
          logCollection.solrParams.replicationFactor =
                  ConfigurationComponent.getPropertyFromConfigurations("replicationFactor",
                                                                       1,
                                                                       configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + searchClusterName),
                                                                       configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"));
          // The default is the live-node count, e.g. 3 live Solr nodes give 3 shards unless the
          // logs, cluster or default subset sets numShards.
          logCollection.solrParams.numShards =
                  ConfigurationComponent.getPropertyFromConfigurations("numShards",
                                                                       solrClient.getSolrLiveNodesCache().getLiveNodes().size(),
                                                                       configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + collectionName),
                                                                       configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log." + searchClusterName),
                                                                       configurationComponent.getConfiguration().subset("com.ixsadex.apollo.solr.log.default"));
          // A creation failure aborts enabling with no appender attached; exceptions other than
          // RESTError propagate to the caller.
          try {
            collectionManager.createCollection(logCollection, false);
          } catch (RESTError e) {
            LOG.warn("Skipping enabling logging feature - got exception creating Solr collection", e);
            return;
          }
        }

        // Create a SolrAppender and attach to the log4j Logger
        SolrAppender newAppender = new SolrAppender(searchClusterComponent.getBufferingSolrServer(COLLECTION_NAME),
                                                    APPENDER_NAME, logLevel);
        newAppender.start();
        coreLogger.addAppender(newAppender);
      }
    } finally {
      lock.release();
    }
  }

  /**
   * Thread context key marking that an append to Solr is in progress
   */
  private static final String IN_APPEND_KEY = SolrAppender.class.getName() + ".inAppend";

  /**
   * A log4j appender that writes directly to Solr
   */
  public class SolrAppender extends AbstractAppender {
    private final BufferingSolrServer bufferingSolrServer;
    private final LogEventConverter eventConverter;

    public SolrAppender(BufferingSolrServer bufferingSolrServer, String name, String logLevel) {
      // ThresholdFilter accepts events at or above the level and denies the rest; Level.forName
      // returns an existing level such as "WARN" and defines a new level at INFO's value for an
      // unknown name.
      super(name, ThresholdFilter.createFilter(Level.forName(logLevel, StandardLevel.INFO.intLevel()), Filter.Result.ACCEPT, Filter.Result.DENY), null, false);
      this.bufferingSolrServer = bufferingSolrServer;
      eventConverter = new LogEventConverter();
    }

    @Override
    public void append(LogEvent event) {
      // prevent recursive logging calls
      Map<String, String> mdc = event.getContextMap();
      // Events logged from inside add on this thread carry the marker set below and are dropped
      // here, preventing endless re-entry.
      if (mdc != null && mdc.get(IN_APPEND_KEY) != null) {
        return;
      }
      // Set before add and removed in finally, so only events created during this append are
      // skipped and later events log normally.
      ThreadContext.put(IN_APPEND_KEY, "true");
      try {
        // Read on every event, so a changed commitWithin applies without rebuilding the appender.
        int commitWithin = searchClusterComponent.getCommitWithin(COLLECTION_NAME);
        bufferingSolrServer.add(eventConverter.convertToDoc(event), commitWithin);
      } catch (Exception e) {
        // Failures go to stderr instead of a logger, which would re-enter the logging system.
        e.printStackTrace();
        return;
      } finally {
        ThreadContext.remove(IN_APPEND_KEY);
      }
    }

    public class LogEventConverter {

      public SolrInputDocument convertToDoc(LogEvent event) {
        SolrInputDocument doc = new SolrInputDocument();
        // A random UUID makes every event a new document; repeated identical messages never
        // overwrite each other.
        doc.addField("id", UUID.randomUUID().toString());
        // Field suffixes follow Solr's dynamic-field naming: _s string, _t text, _dt date, _i
        // integer.
        doc.addField("host_s", configurationComponent.getAppHostname());
        doc.addField("port_s", configurationComponent.getAppPort());
        doc.addField("level_s", event.getLevel().name());
        doc.addField("message_t", event.getMessage().getFormattedMessage());
        doc.addField("thread_t", event.getThreadName());
        doc.addField("timestamp_dt", new Date(event.getTimeMillis()));

        // The source location is null when location capture is off; the four location fields are
        // then omitted.
        if (event.getSource() != null) {
          doc.addField("class_t", event.getSource().getClassName());
          doc.addField("file_t", event.getSource().getFileName());
          doc.addField("method_t", event.getSource().getMethodName());
          doc.addField("line_i", event.getSource().getLineNumber());
        }

        if (event.getThrown() != null) {
          // The full trace text, including nested causes, goes into one text field.
          doc.addField("stacktrace_t", ExceptionUtils.getFullStackTrace(event.getThrown()));
        }

        // Loop through mapped diagnostic context to see if we have any fields to add
        Map<String, String> mdc = event.getContextMap();
        if (mdc != null) {
          // Each context entry becomes a field, e.g. key "user" gives "ctx_user_t"; the append
          // marker never appears, since events carrying it return before conversion.
          for (Map.Entry<String, String> entry : mdc.entrySet())
            doc.addField("ctx_" + entry.getKey() + "_t", entry.getValue());
        }
        return doc;
      }
    }
  }


}
