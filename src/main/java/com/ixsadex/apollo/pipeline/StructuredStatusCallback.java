/*
 * Counts stage and pipeline outcomes for one process in a MetricRegistry, records error events in
 * a History, and reshapes both into a nested stats map. The StageCallback hooks onComplete,
 * onError and report name their counters "stage.<type>::<id>.status.<status>" or
 * "pipeline.<status>", and copy the context's counters under "context.". getPipelineStats later
 * splits those names back apart by prefix and orders stage groups by the declared stage list, so
 * the naming in the hooks and the parsing there must change together.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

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

public class StructuredStatusCallback<T> implements StageCallback<T> {
  private static final Logger LOG = LoggerFactory.getLogger(StructuredStatusCallback.class);

  private MetricRegistry registry;
  private History history;
  private String processId;
  /**
   * Declared stage order used by getPipelineStats; an entry only picks up counters when it equals
   * the "type::id" part of a stage counter name.
   */
  private List<String> pipelineStages = new LinkedList<String>();

  public StructuredStatusCallback(String processId) {
    this(processId, null);
  }

  public StructuredStatusCallback(String processId, MetricRegistry registry) {
    this.processId = processId;
    // With no registry given, counters live in a private registry reachable only through
    // getRegistry.
    if (registry == null) {
      this.registry = new MetricRegistry();
    } else {
      this.registry = registry;
    }
    this.history = new History();
  }

  public void setDeclaredPipelineStages(List<String> pipelineStages) {
    // The caller's list is copied, not kept, and a null list simply leaves the declared stages
    // empty.
    this.pipelineStages.clear();
    if (pipelineStages != null) {
      this.pipelineStages.addAll(pipelineStages);
    }
  }

  public List<String> getDeclaredPipelineStages() {
    return Collections.unmodifiableList(pipelineStages);
  }
  
  @Override
  public void onComplete(T message, Stage stage, PipelineContext ctx, StageConfig stageConfig) {
    if (stage != null && stageConfig != null) {
      // Example: type "t" with id "a" increments "stage.t::a.status.processed"; without both a
      // stage and its config the call counts as a whole-pipeline completion.
      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status.processed").inc();
    } else {
      registry.counter("pipeline.complete").inc();
    }
    // Each context counter's current count is added to a "context."-prefixed counter of the same
    // name, so repeated calls keep adding to the totals.
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }
  }

  @Override
  public void onError(T message, Stage stage, PipelineContext ctx, StageConfig stageConfig, Exception t) throws Exception {
    if (stage != null && stageConfig != null) {

      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status.errors").inc();

      // The event type uses the same "type::id" text as the counter name, so events and stage
      // counters can be matched up.
      addEvent(stageConfig.getType() + "::" + getId(stage, stageConfig), "error",
          t, "message", message);
    } else {

      addEvent("pipeline", "error",
          t, "message", message);

      registry.counter("pipeline.errors").inc();
    }
    for (Map.Entry<String, Counter> entry : ctx.getMetrics().getCounters().entrySet()) {
      registry.counter("context." + entry.getKey()).inc(entry.getValue().getCount());
    }
  }

  @Override
  public void report(T message, String status, Stage stage, PipelineContext ctx,
      StageConfig stageConfig) {
    if (stage != null && stageConfig != null) {
      // The status text becomes the counter key after ".status.", which getPipelineStats later
      // extracts unchanged.
      registry.counter("stage." + stageConfig.getType() + "::" + getId(stage, stageConfig) + ".status." + status).inc();
    } else {
      registry.counter("pipeline." + status).inc();
    }
  }

  /**
   * details alternate key, value, key, value and must hold an even number of items; keys go
   * through String.valueOf, and a null or empty array produces a null details map.
   */
  public void addEvent(String type, String status, Throwable t, Object... details) {
    HashMap<String,Object> detailsMap = null;
    if (details != null && details.length > 0) {
      detailsMap = new HashMap<>();
      for (int i = 0; i < details.length; i += 2) {
        detailsMap.put(String.valueOf(details[i]), details[i+1]);
      }
    }
    addEvent(type, status, detailsMap, t);
  }

  public void addEvent(String type, String status, Map<String,Object> details, Throwable t) {
    HistoryEvent e = new HistoryEvent(new Date(), null, processId, type, status, details, null);
    if (t != null) {
      // A RESTError is kept as is; any other Throwable is wrapped as a 500 with Errors.General.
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
  
  /**
   * Returns {"stats": {"stages": [...], "other": {...}}, "events": [...]}; if the registry has no
   * counter map, "stats" is an empty map.
   */
  public Map<String,Object> getPipelineStats() {
    Map<String,Counter> c = registry.getCounters();
    Map<String,Object> stats = new LinkedHashMap<>();
    if (c != null) {
      // parse metrics into categories
      LinkedHashMap<String, Map<String,Object>> perId = new LinkedHashMap<>();
      List<String> names = new ArrayList<>(c.keySet());
      for (String name : names) {
        String id, key;
        if (name.startsWith("stage.")) {
          // Example: "stage.t::a.status.errors" splits at index 10 into id "stage.t::a" and key
          // "errors"; the 8 skipped characters are ".status.".
          int idx = name.indexOf(".status.");
          if (idx != -1) {
            id = name.substring(0, idx);
            key = name.substring(idx + 8);
          } else {
            // Stage counters without ".status." are grouped under "stage" with the "stage." prefix
            // removed.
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
          id = "other";
          key = name;
        }
        // Groups and keys keep the order in which the registry lists the counter names.
        Map<String, Object> vals = perId.get(id);
        if (vals == null) {
          vals = new LinkedHashMap<>();
          perId.put(id, vals);
        }
        Counter counter = c.get(name);
        vals.put(key, counter.getCount());
      }
      // make sure the final list is an ordered sequence according to the order of stages
      List<Map<String,Object>> ordered = new ArrayList<>();

      for (String ps : pipelineStages) {
        // Removing the group means a matched stage is not listed again under "other"; a declared
        // stage with no counters still gets an entry, with "stage" but no "counters".
        Map<String, Object> v = perId.remove("stage." + ps);
        LinkedHashMap<String, Object> st = new LinkedHashMap<>();
        st.put("stage", ps);
        if (v != null) {
          st.put("counters", v);
        }
        ordered.add(st);
      }
      stats.put("stages", ordered);
      // Whatever is left, such as pipeline, context and undeclared stage groups, is reported here,
      // keyed by group id.
      stats.put("other", perId);
    } 
    LinkedHashMap<String, Object> res = new LinkedHashMap<>();
    res.put("stats", stats);
    res.put("events", history.getEvents());
    return res;
  }

  /**
   * An explicit config id wins; otherwise the id is derived from the stage's hashCode, or the
   * config's when the stage is null, e.g. hashCode 255 gives "anonymous@ff". stageConfig itself
   * must not be null.
   */
  public static String getId(Stage stage, StageConfig stageConfig) {
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    } else {
      if (stage != null) {
        return "anonymous@" + Integer.toHexString(stage.hashCode());
      } else {
        return "anonymous@" + Integer.toHexString(stageConfig.hashCode());
      }
    }
  }
}
