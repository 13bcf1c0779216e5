/*
 * Turns Metrics registry values into pipeline documents and indexes them into a metrics collection
 * on a fixed schedule. The constructor schedules the abstract report() on the shared scheduler. A
 * subclass's report() picks the metrics and calls one of the report overloads. Those build one
 * document per metric, with fields by metric type plus host, port, name, type and any extra
 * properties, then hand the whole batch to send(). send() creates the collection if it is missing
 * and indexes the batch. shutdown() stops further runs.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically writes metrics, one document per metric, through the index pipeline
 * {@value #PIPELINE} into the collection {@value #COLLECTION_NAME}, which is created on first use.
 * Subclasses say what to report in {@link #report()}.
 */
public abstract class MetricLoggingComponent {
  public static final String COLLECTION_NAME = "system_metrics";
  public static final String PIPELINE = "_system_metrics";
  /**
   * Seconds between two reports (default 60).
   */
  public static final String PERIOD_SECONDS = "com.ixsadex.apollo.metrics.log.periodSeconds";

  protected final Logger log = LoggerFactory.getLogger(getClass());

  protected final ConfigurationComponent configurationComponent;
  protected final CollectionManager collectionManager;
  protected final MetricRegistry metricRegistry;
  protected final CollectionComponent collectionComponent;
  protected final ClientComponent clientComponent;
  protected final CuratorComponent curatorComponent;
  private final ScheduledFuture<?> task;

  /**
   * The subclass's report() runs on the scheduler thread, not the caller's, once per configured
   * period.
   */
  public MetricLoggingComponent(ConfigurationComponent configurationComponent, CollectionManager collectionManager,
                                MetricRegistry metricRegistry, CollectionComponent collectionComponent,
                                ClientComponent clientComponent, CuratorComponent curatorComponent,
                                ScheduledRunnableComponent scheduler) {
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.metricRegistry = metricRegistry;
    this.collectionComponent = collectionComponent;
    this.clientComponent = clientComponent;
    this.curatorComponent = curatorComponent;
    // The first run comes one period after construction, and runs follow at a fixed rate of
    // PERIOD_SECONDS (default 60).
    task = scheduler.schedule(new Runnable() {
      @Override
      public void run() {
        // Every Throwable is caught here because a periodic task that throws is not run again by
        // the scheduled executor, so one failing report would stop all later ones.
        try {
          report();
        } catch (Throwable e) {
          log.warn("Could not report metrics", e);
        }
      }
    }, configurationComponent.getInt(PERIOD_SECONDS, 60), TimeUnit.SECONDS);
  }

  /**
   * Called every period.
   */
  public abstract void report();

  /**
   * Reports metrics of this process's host and port.
   */
  public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
                     SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
                     SortedMap<String, Timer> timers, Map<String, Object> extraProperties) {
    // The host and port come from the configuration, so the documents describe this process.
    report(configurationComponent.getAppHostname(), configurationComponent.getAppPort(), gauges, counters,
        histograms, meters, timers, extraProperties);
  }

  /**
   * Reports metrics of the given host and port; every document also gets the extra properties
   * (field name to value).
   */
  public void report(String host, int port, SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
                     SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters,
                     SortedMap<String, Timer> timers, Map<String, Object> extraProperties) {
    // The documents are collected first and sent as one batch at the end, not one request per
    // metric.
    List<PipelineDocument> docs = new ArrayList<>();
    for (Map.Entry<String, Gauge> entry : gauges.entrySet()) {
      PipelineDocument doc = newDoc(host, port, entry.getKey(), "gauge", extraProperties);
      Object value = entry.getValue().getValue();
      // A numeric gauge goes to value_d as a double, e.g. an Integer 3 becomes 3.0. Any other
      // non-null value goes to value_s through toString(). A null value adds no value field, but
      // the document is still kept.
      if (value instanceof Number) {
        doc.addField("value_d", ((Number) value).doubleValue());
      } else if (value != null) {
        doc.addField("value_s", value.toString());
      }
      docs.add(doc);
    }
    for (Map.Entry<String, Counter> entry : counters.entrySet()) {
      docs.add(newDoc(host, port, entry.getKey(), "counter", extraProperties)
          .addField("count_l", entry.getValue().getCount()));
    }
    for (Map.Entry<String, Histogram> entry : histograms.entrySet()) {
      PipelineDocument doc = newDoc(host, port, entry.getKey(), "histogram", extraProperties);
      doc.addField("count_l", entry.getValue().getCount());
      addSnapshot(doc, entry.getValue().getSnapshot());
      docs.add(doc);
    }
    for (Map.Entry<String, Meter> entry : meters.entrySet()) {
      PipelineDocument doc = newDoc(host, port, entry.getKey(), "meter", extraProperties);
      addRates(doc, entry.getValue());
      docs.add(doc);
    }
    for (Map.Entry<String, Timer> entry : timers.entrySet()) {
      PipelineDocument doc = newDoc(host, port, entry.getKey(), "timer", extraProperties);
      addRates(doc, entry.getValue());
      addSnapshot(doc, entry.getValue().getSnapshot());
      docs.add(doc);
    }
    // When every map is empty, nothing is sent and the collection is not created.
    if (!docs.isEmpty()) {
      send(docs);
    }
  }

  public void shutdown() throws IOException {
    // Passing false lets a report already running finish, and only later runs are stopped.
    task.cancel(false);
  }

  private PipelineDocument newDoc(String host, int port, String name, String type, Map<String, Object> extraProperties) {
    // A random UUID gives each document its own id, so reports of the same metric in different
    // periods never share one.
    PipelineDocument doc = new PipelineDocument(UUID.randomUUID().toString());
    // Each field name's suffix matches the Java type written into it: _s string, _i int, _l long,
    // _d double.
    doc.addField("host_s", host);
    doc.addField("port_i", port);
    doc.addField("name_s", name);
    doc.addField("type_s", type);
    for (Map.Entry<String, Object> entry : extraProperties.entrySet()) {
      Object value = entry.getValue();
      // Date values are written as UTC strings by formatDate, and every other value is added as it
      // is.
      doc.addField(entry.getKey(), value instanceof Date ? formatDate((Date) value) : value);
    }
    return doc;
  }

  /**
   * Meters and timers both share these fields: the count, the mean rate and the 1-, 5- and
   * 15-minute moving rates.
   */
  private static void addRates(PipelineDocument doc, Metered metered) {
    doc.addField("count_l", metered.getCount());
    doc.addField("mean_rate_d", metered.getMeanRate());
    doc.addField("m1_rate_d", metered.getOneMinuteRate());
    doc.addField("m5_rate_d", metered.getFiveMinuteRate());
    doc.addField("m15_rate_d", metered.getFifteenMinuteRate());
  }

  /**
   * Min and max are longs and the rest are doubles. For a timer, the Metrics library records these
   * values as durations in nanoseconds.
   */
  private static void addSnapshot(PipelineDocument doc, Snapshot snapshot) {
    doc.addField("min_l", snapshot.getMin());
    doc.addField("max_l", snapshot.getMax());
    doc.addField("mean_d", snapshot.getMean());
    doc.addField("stddev_d", snapshot.getStdDev());
    doc.addField("median_d", snapshot.getMedian());
    doc.addField("p75_d", snapshot.get75thPercentile());
    doc.addField("p95_d", snapshot.get95thPercentile());
    doc.addField("p99_d", snapshot.get99thPercentile());
  }

  /**
   * Solr's date form, e.g. 2016-03-01T12:00:00.000Z.
   */
  private static String formatDate(Date date) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
    // literal 'Z' is correct only because the zone is set to UTC on the next line, e.g. epoch 0
    // formats as 1970-01-01T00:00:00.000Z.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(date);
  }

  private void send(List<PipelineDocument> docs) {
    // When no pipeline client is available, this batch is dropped with a debug log, and the next
    // period tries again with fresh values.
    Optional<IndexPipelineClientResource> pipelines = clientComponent.getResourceClient(IndexPipelineClientResource.class);
    if (!pipelines.isPresent()) {
      log.debug("The index pipeline service is not available yet; metrics not logged");
      return;
    }
    try {
      // The collection is checked before every send and created on first use. It gets the LOGS
      // type, the default search cluster and the configured commitWithin.
      if (!collectionComponent.hasCollection(COLLECTION_NAME)) {
        Collection collection = new Collection(COLLECTION_NAME, new Date(), SearchClusterStore.DEFAULT,
            configurationComponent.solrCommitWithin, null);
        collection.type = Collection.CollectionType.LOGS;
        collectionManager.createCollection(collection, false);
      }
      pipelines.get().indexPipelineDocument(PIPELINE, COLLECTION_NAME, false, false, null, null, null, null, docs, null);
    } catch (RESTError | IOException e) {
      log.warn("Could not log metrics to collection " + COLLECTION_NAME, e);
    }
  }
}
