/*
 * Collects per-run metrics and history events for one data source while documents pass through
 * pipeline stages. Stage callbacks increment counters in a Codahale MetricRegistry. Counter names
 * take the form stage.<type>::<id>.status.<status>, or pipeline.<status> when no stage is given.
 * Each context's counters are copied in under context.<name>. Errors also become HistoryEvents
 * tagged with dsId. getPipelineStats later parses those names back into groups, orders the stage
 * groups by the list given to setPipelineStages, and returns them together with the recorded
 * events.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorsCallback implements StageCallback<PipelineDocument> {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorsCallback.class);
  
  private MetricRegistry registry;
  private History history;
  private String dsId;
  // full list of stage names, including the field mapping stage if present
  private List<String> pipelineStages = new LinkedList<>();

  public ConnectorsCallback(String dsId) {
    this(dsId, null);
  }
  
  /**
   * A null registry is replaced with a new one, so getRegistry never returns null.
   */
  public ConnectorsCallback(String dsId, MetricRegistry registry) {
    this.dsId = dsId;
    if (registry == null) {
      this.registry = new MetricRegistry();
    } else {
      this.registry = registry;
    }
    history = new History();
  }
  
  /**
   * Copies the entries into the existing list instead of keeping the caller's list; null leaves
   * the list empty.
   */
  public void setPipelineStages(List<String> pipelineStages) {
    this.pipelineStages.clear();
    if (pipelineStages != null) {
      this.pipelineStages.addAll(pipelineStages);
    }
  }
  
  /**
   * The read-only view is backed by the live list, so later setPipelineStages calls show through
   * it.
   */
  public List<String> getPipelineStages() {
    return Collections.unmodifiableList(pipelineStages);
  }

  @Override
  public void onComplete(PipelineDocument doc, Stage stage,
      final PipelineContext ctx, StageConfig stageConfig) {
    
    // With no stage, the document has finished the whole pipeline and pipeline.complete is
    // counted. Otherwise the stage's processed counter is incremented; for a stage with id t1 that
    // is stage.<type>::t1.status.processed.
    if (stage == null || stageConfig == null) {
      registry.counter("pipeline.complete").inc();
    } else {
      registry.counter("stage." + StageConfig.getType(stageConfig) +
          "::" + getId(stage, stageConfig) + ".status." + PipelineConstants.PROCESSED_COUNT).inc();      
    }

    // transfer task-specific metrics to registry
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      // Adds each context counter's full current count to the matching context.<name> counter on
      // every call.
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }
  }

  @Override
  public void onError(PipelineDocument doc, Stage stage,
      final PipelineContext ctx, StageConfig stageConfig, Exception exception)
      throws Exception {
    // Pipeline-level errors use the same event type and counter as ApolloPipelineWrapper.onError.
    // doc must be non-null because its id is read in both branches.
    if (stage == null || stageConfig == null) {
      String type = "pipeline";
      addEvent(type, "error", exception, "docId", doc.getId());
      registry.counter("pipeline.errors").inc();
      LOG.warn("Pipeline error, docId=" + doc.getId(), exception);
    } else {
      String type = StageConfig.getType(stageConfig) + "::" + getId(stage, stageConfig);
      registry.counter("stage." + type + ".status.errors").inc();
      addEvent(type, "error", exception, "docId", doc.getId());
      LOG.warn("Error in " + type + ", docId=" + doc.getId(), exception);
    }
    // transfer task-specific metrics to registry
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }

  }
  
  /**
   * Counts any status string. Example: status skipped for a stage with id s1 increments
   * stage.<type>::s1.status.skipped.
   */
  @Override
  public void report(PipelineDocument doc, String status, Stage stage,
      PipelineContext ctx, StageConfig stageConfig) {
    if (stage == null || stageConfig == null) {
      registry.counter("pipeline." + status).inc();
    } else {
      registry.counter("stage." + StageConfig.getType(stageConfig) +
          "::" + getId(stage, stageConfig) + ".status." + status).inc();
    }
  }

  /**
   * Details are read as alternating key, value pairs, so ("docId", "d1") becomes {docId=d1}. Keys
   * go through String.valueOf, so a null key becomes "null". An odd count throws
   * ArrayIndexOutOfBoundsException on the last key, and no details give a null map.
   */
  public void addEvent(String type, String status, Throwable t, Object... details) {
    HashMap<String, Object> detailsMap = null;
    if (details != null && details.length > 0) {
      detailsMap = new HashMap<>();
      for (int i = 0; i < details.length; i+=2) {
        detailsMap.put(String.valueOf(details[i]), details[i + 1]);
      }
    }
    addEvent(type, status, detailsMap, t);
  }

  /**
   * A RESTError is stored as is; any other Throwable is wrapped as an INTERNAL_SERVER_ERROR with
   * Errors.General.
   */
  public void addEvent(String type, String status, Map<String, Object> details, Throwable t) {
    HistoryEvent e = new HistoryEvent(new Date(), null, dsId, type, status, details, null);
    if (t != null) {
      if (t instanceof RESTError) {
        e.error = (RESTError)t;
      } else {
        e.error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, t);
      }
    }
    history.addEvent(e);
  }

  public MetricRegistry getRegistry() {
    return registry;
  }

  public History getHistory() {
    return history;
  }
  
  public Map<String, Object> getPipelineStats() {
    
    Map<String, Counter> c = registry.getCounters();
    Map<String, Object> stats = new LinkedHashMap<>();
    // Snapshot of the configured stage order used to arrange the output below.
    String[] stages = pipelineStages.toArray(new String[0]);
    if (c != null) {
      // group counters by stage or section
      LinkedHashMap<String, Map<String, Object>> perId = new LinkedHashMap<>();
      List<String> names = new ArrayList<String>(c.keySet());
      for (String name : names) {
        String id;
        String key;
        if (name.startsWith("stage.")) {
          // Splits at .status., which is 8 characters long. Example: stage.x::a.status.processed
          // gives id stage.x::a and key processed. A stage. name without .status. goes into the
          // stage group with the prefix dropped.
          int idx = name.indexOf(".status.");
          if (idx != -1) {
            id = name.substring(0, idx);
            key = name.substring(idx + 8);
          } else {
            id = "stage";
            key = name.substring(6);
          }
        } else if (name.startsWith("pipeline.")) {
          id = "pipeline";
          key = name.substring(9);
        } else if (name.startsWith("context.")) {
          id = "context";
          key = name.substring(8);
        } else {
          // Names outside the three known prefixes keep their full name under other.
          id = "other";
          key = name;
        }
        Map<String, Object> vals = perId.get(id);
        if (vals == null) {
          vals = new LinkedHashMap<>();
          perId.put(id, vals);
        }
        Counter counter = c.get(name);
        vals.put(key, counter.getCount());
      }
      // place entries in a pipeline order
      List<Map<String, Object>> ordered = new ArrayList<>();
      // Every configured stage gets an entry, in setPipelineStages order, even when it has no
      // counters. Matched groups are removed, so perId ends up holding only the leftover groups,
      // which are placed under other.
      for (String ps : stages) {
        Map<String, Object> v = perId.remove("stage." + ps);
        LinkedHashMap<String, Object> st = new LinkedHashMap<>();
        st.put("stage", ps);
        if (v != null) {
          st.put("counters", v);
        }
        ordered.add(st);
      }
      stats.put("stages", ordered);
      stats.put("other", perId);
    }
    // Result shape: {stats: {stages: [...], other: {...}}, events: [...]}. stats stays empty when
    // the registry returns no counter map.
    LinkedHashMap<String, Object> res = new LinkedHashMap<>();
    res.put("stats", stats);
    res.put("events", history.getEvents());
    return res;
  }

  private String getId(Stage stage, StageConfig stageConfig) {
    // use the configured id, otherwise derive an anonymous one from the stage's hash code
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    } else {
      // Example: an unnamed stage whose hash code is 4095 gets anonymous@fff.
      return "anonymous@" + Integer.toHexString(stage.hashCode());
    }
  }

}
