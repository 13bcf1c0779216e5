package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles aggregating events according to a AggregationType configuration, using the
 * configured Functions and the optional init, start, aggregate and finish scripts.
 */
public class EventAggregator implements AggregationContext.AggregationContextListener {

  private static final Logger LOG = LoggerFactory.getLogger(EventAggregator.class);

  public List<Function> functions = new ArrayList<Function>();

  /* The following are scripts if configured in the AggregationType params */

  /** Executed once at the end of init */
  public String initScript = null;

  /**
   * Executed when a new tuple result is initialized in processEvent
   */
  public CompiledScript startScript = null;

  /** Executed for each event that no function dropped in processEvent */
  public CompiledScript aggregateScript = null;

  /**
   * Executed at the end of tuple aggregation, after functions are finished.
   */
  public CompiledScript finishScript = null;


  public ScriptContext scriptContext;

  /** The context this aggregator was initialized with */
  public AggregationContext context;

  /** Marker field of finished results, removed before emitting */
  public static final String FINISHED = "__finished__";

  private boolean initialized = false;

  private String aggregationName;

  public EventAggregator() {}

  /** Initialize from the AggregationContext */
  @SuppressWarnings ("unchecked")
  public void init(String aggregatorName, AggregationContext context, AggregatorFunctionFactory factory) {
    this.context = context;
    functions.clear();
    // Counters are reset on every init, so calling init again on the same context starts counting
    // from zero.
    context.clearCounters();
    // Registering as a listener means results evicted from the context come back through onRemoval
    // to be finished and emitted.
    context.addListener(this);

    AggregationType aggregationType = context.getAggregationType();

    // A spec that fails to build is logged and skipped, so the aggregation runs with the functions
    // that did build.
    for (FunctionSpec spec : aggregationType.aggregates) {
      try {
        Function function = factory.buildFunction(spec, context);
        functions.add(function);
      } catch (Exception e) {
        LOG.warn("Invalid aggregate function specification, ignoring: " + spec, e);
      }
    }

    // Computed once here; finishResult writes it into every result as aggr_type_s.
    aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

    // optional script stuff
    initScript = aggregationType.params.get("initScript");

    // Each script is compiled once; a compile failure leaves that script null and the aggregation
    // runs without it.
    String startScriptString = aggregationType.params.get("startScript");
    if (startScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        // Assumes the engine from ScriptEngineFactory implements Compilable; any other engine
        // throws here and the script is disabled.
        startScript = ((Compilable) engine).compile(startScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling startScript, disabling", e);
        startScript = null;
      }
    }

    String aggregateScriptString = aggregationType.params.get("aggregateScript");
    if (aggregateScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        aggregateScript = ((Compilable) engine).compile(aggregateScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling aggregateScript, disabling", e);
        aggregateScript = null;
      }
    }

    String finishScriptString = aggregationType.params.get("finishScript");
    if (finishScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        finishScript = ((Compilable) engine).compile(finishScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling finishScript, disabling", e);
        finishScript = null;
      }
    }

    // All scripts share this one context, so attributes set by one script stay visible to later
    // ones.
    scriptContext = new SimpleScriptContext();
    scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
    // Scripts reach this aggregator as "$", for example to call setScriptAttribute.
    scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("aggregationType", aggregationType, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("initArgs", aggregationType.params, ScriptContext.ENGINE_SCOPE);

    // initScript is evaluated, not compiled, and only once; on failure it is set to null so later
    // code sees it as absent.
    if (initScript != null) {
      try {
        ScriptEngine engine = ScriptEngineFactory.get();
        engine.eval(initScript, scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted init.", e);
        initScript = null;
      }
    }

    // processEvent refuses to run until this flag is set.
    initialized = true;
  }

  /**
   * Before init there is no script context, so these accessors do nothing and getScriptAttribute
   * returns null.
   */
  public void setScriptAttribute(String name, Object value) {
    if (scriptContext != null) {
      scriptContext.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
    }
  }

  public Object getScriptAttribute(String name) {
    if (scriptContext != null) {
      return scriptContext.getAttribute(name, ScriptContext.ENGINE_SCOPE);
    }
    return null;
  }

  public void removeScriptAttribute(String name) {
    if (scriptContext != null) {
      scriptContext.removeAttribute(name, ScriptContext.ENGINE_SCOPE);
    }
  }

  /**
   * Main aggregator logic, creates the tuple result and processes events through Functions
   * and the aggregateScript.
   */
  public void processEvent(Map<String, Object> tuple, Aggregatable event) {
    if (!initialized) {
      throw new RuntimeException("Application error - aggregator not initialized.");
    }

    // tuple key
    final String key = AggregationContext.createTupleKey(tuple);

    // tuple result, create if one doesn't exist for this key
    Aggregatable result = context.getResult(key);
    if (result == null) {
      result = initializeResult(key, tuple);
    }

    // increment event count
    Number existingCount = (Number) result.getFirstFieldValue("count_i");
    // A result with no count_i is treated as having a count of zero.
    int count = (existingCount != null) ? existingCount.intValue() : 0;

    // if the event contains a pre-aggregated/mapped count use it!
    Object eventCount = event.getFirstFieldValue("count_i");
    if (eventCount != null) {
      try {
        // Pre-aggregated counts may arrive as strings or decimals; "3.7" adds 3, because the
        // fraction is truncated.
        count += Double.valueOf(String.valueOf(eventCount)).intValue();
      } catch (Exception e) {
        LOG.info("Invalid event count, assuming 1", e);
        // A count_i that does not parse adds 1, as if count_i were absent.
        ++count;
      }
    } else {
      ++count;
    }

    // apply functions to the event
    boolean dropEvent = false;
    for (Function function : functions) {
      // A function that has thrown has its type set to "noop", which disables it for every later
      // event and result.
      if (function.getFunctionType().type.equals(FunctionSpec.NOOP)) {
        continue;
      }

      try {
        // The first function that returns false stops the remaining functions and keeps the event
        // out of aggregateScript. The count is still incremented.
        if (!function.processEvent(key, event)) {
          dropEvent = true;
          break;
        }
      } catch (Exception e) {
        LOG.warn("Function caused exception, disabling: " + function.toString(), e);
        function.getFunctionType().type = FunctionSpec.NOOP;
      }
    } // end functions loop

    // send the event to the aggregateScript for processing if any functions didnt drop it
    if (!dropEvent) {
      aggregateEvent(key, tuple, result, event);
    }

    // The count is written after the functions and the script run, so this value replaces any
    // count_i they set on the result.
    result.setField("count_i", new Integer(count));
  }

  /**
   * Evaluates the optional aggregateScript for the event.
   */
  protected void aggregateEvent(String key, Map<String, Object> tuple, Aggregatable result, Aggregatable event) {
    if (aggregateScript == null) {
      return;
    }
    scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
    // "key" and "result" stay in the script context after this call; only "event" is removed.
    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
    try {
      scriptContext.setAttribute("result", context.getResult(key), ScriptContext.ENGINE_SCOPE);
      aggregateScript.eval(scriptContext);
    } catch (ScriptException e) {
      LOG.warn("Error executing scripted aggregateEvent - disabling", e);
      // One failing run disables aggregateScript for every later event.
      aggregateScript = null;
    } finally {
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
    }
  }

  /**
   * Initializes a result for this tuple, called in processEvent
   * <ol>
   * <li>Copy the tuple fields and a zero count to the result</li>
   * <li>Apply {@link com.ixsadex.apollo.aggregation.Function#initializeResult(String, Map)}
   * calls to Functions</li>
   * <li>Evaluate the optional <code>startScript</code></li>
   * </ol>
   */
  public Aggregatable initializeResult(String key, Map<String, Object> tuple) {
    Aggregatable result = context.getCollector().newInstance();

    // copy tuple to result, these apply to all events
    for (Map.Entry<String, Object> entry : tuple.entrySet()) {
      // addField is used, so fields from the tuple are added to the new result.
      result.addField(entry.getKey(), entry.getValue());
    }

    // count field
    result.setField("count_i", 0);

    // result is initialized, add it to context
    context.setResult(key, result);

    // start/init all functions
    for (Function function : functions) {
      if (function.getFunctionType().type.equals(FunctionSpec.NOOP)) {
        continue;
      }
      try {
        function.initializeResult(key, tuple);
      } catch (Exception e) {
        LOG.warn("Function caused exception in startAggregation, disabling " + function.toString(), e);
        function.getFunctionType().type = FunctionSpec.NOOP;
      }
    }

    // eval the start script
    if (startScript != null) {
      // currentTuple is never removed, so it keeps the last started tuple.
      scriptContext.setAttribute("currentTuple", tuple, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);

      // these shouldn't be set at start time
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);

      try {
        startScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted startAggregation - disabling", e);
        startScript = null;
      }
    }

    // Reads the result back from the context, so whatever is stored under the key after the
    // functions and startScript run is what gets returned.
    return context.getResult(key);
  }

  /**
   * Finishes all live results, discards them from the context and returns them.
   */
  public Map<String, Aggregatable> finishResults() {
    if (context.hasResults() == false) {
      return Collections.emptyMap();
    }

    // Iterates over a copy so that changes to the context while finishing do not disturb this
    // loop.
    Map<String, Aggregatable> results = new HashMap<String, Aggregatable>(context.getResults());
    for (Map.Entry<String, Aggregatable> entry : results.entrySet()) {
      finishResult(entry.getKey(), entry.getValue());
    }

    // Copied again before discardAllResults so the returned map still holds the results
    // afterwards.
    Map<String, Aggregatable> finishedResults = new HashMap<String, Aggregatable>(context.getResults());
    // Discarding may notify listeners; onRemoval then sees results already marked FINISHED and
    // skips finishing them again.
    context.discardAllResults();
    return finishedResults;
  }

  /**
   * Finishes all Functions and the <code>finishScript</code>, adds timebased fields like timestamp.
   */
  public void finishResult(String key, Aggregatable result) {
    // The FINISHED marker makes this method run at most once per result, even when both finish and
    // removal reach it.
    if (result.getFirstFieldValue(FINISHED) != null) {
      return;
    }

    result.setField("timestamp_tdt", new Date(context.getAggregationTime()));
    result.setField("flag_s", "aggr");
    result.setField("type_s", context.getEventType());
    result.setField("aggr_job_id_s", context.getAggregationJobId());
    result.setField("aggr_type_s", aggregationName);
    result.setField("aggr_id_s", context.getAggregationType().id);

    // assign a new UUID to the result if there is no id
    if (result.getFirstFieldValue("id") == null) {
      result.setField("id", UUID.randomUUID().toString());
    }

    // finish all functions
    for (Function function : functions) {
      if (function.getFunctionType().type.equals(FunctionSpec.NOOP)) {
        continue;
      }

      try {
        function.finishResult(key, result);
      } catch (Exception e) {
        LOG.warn("Function caused exception in finishAggregation, disabling " + function.toString(), e);
        function.getFunctionType().type = FunctionSpec.NOOP;
      }
    }

    // finish the derivation
    if (finishScript != null) {
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      try {
        finishScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted finishAggregation - disabling", e);
        finishScript = null;
      } finally {
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("key", ScriptContext.ENGINE_SCOPE);
      }
    }

    // Set last, so a result is marked finished only after the functions and finishScript have run.
    result.setField(FINISHED, true);
  }

  /**
   * Emits a result to the collector, called from
   * {@link EventAggregator#onRemoval(String, Aggregatable)} or {@link EventAggregator#finish()}
   */
  public void emitResult(String key, Aggregatable result) {
    if (result == null) {
      return;
    }
    if (context.getCollector() == null) {
      LOG.warn("No AggregationCollector - discarding message=" + result);
      return;
    }
    // The marker is stripped before emitting; a result emitted this way is no longer seen as
    // finished.
    result.removeFields(FINISHED);
    try {
      // Emit failures are logged and swallowed so the remaining results are still emitted.
      context.getCollector().emit(key, result);
    } catch (Exception e) {
      LOG.warn("Exception emitting message=" + result, e);
    }
  }

  /**
   * Delegate to {@link com.ixsadex.apollo.aggregation.AggregationContext#discardResult(String)}
   * .
   */
  public Aggregatable discardResult(String key) {
    return context.discardResult(key);
  }

  /**
   * Delegate to {@link AggregationContext#getResult(String)}
   */
  public Aggregatable getResult(String key) {
    return context.getResult(key);
  }

  /**
   * Delegate to {@link AggregationContext#getResults()}
   */
  public Map<String, Aggregatable> getResults() {
    return context.getResults();
  }

  /**
   * Delegate to {@link AggregationContext#discardAllResults()}
   */
  public void discardAllResults() {
    context.discardAllResults();
  }

  /**
   * @return context
   */
  public AggregationContext getContext() {
    return context;
  }

  /**
   * @return collector for this type
   */
  public AggregationCollector getCollector() {
    return context.getCollector();
  }

  /** Finishes and emits all results, then finishes the collector */
  public void finish() throws Exception {
    Map<String, Aggregatable> results = finishResults();
    for (Map.Entry<String, Aggregatable> entry : results.entrySet()) {
      Aggregatable res = entry.getValue();
      emitResult(entry.getKey(), res);
    }

    if (context.getCollector() != null) {
      // The collector is finished only after every result has been emitted.
      context.getCollector().finish();
    }
  }

  /**
   * Removal implementation, calls {@link EventAggregator#finishResult(String, Aggregatable)}
   * and
   * {@link EventAggregator#emitResult(String, Aggregatable)}
   */
  @Override
  public void onRemoval(String key, Aggregatable aggregatable) {
    // With no collector the removed result is neither finished nor emitted.
    if (context.getCollector() == null) {
      LOG.warn("No AggregationCollector - discarding message=" + aggregatable);
      return;
    }
    finishResult(key, aggregatable);
    emitResult(key, aggregatable);
    return;
  }
}
