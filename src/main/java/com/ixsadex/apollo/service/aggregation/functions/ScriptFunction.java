/*
 * Runs user-supplied scripts, compiled once in the constructor, in one of two modes. In "script"
 * mode a start script runs when a result is initialized, an aggregate script runs per event and a
 * finish script runs when the result is finished. In "expr" mode a single expression runs per
 * event and its return value is written to the target field. All scripts share one
 * SimpleScriptContext: each call sets engine-scope attributes such as key, event and result before
 * evaluating, then removes the per-event ones. A script that fails to compile, or throws a
 * ScriptException when run, is set to null, so every later call to it returns at once.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.HashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

@SuppressWarnings("serial")
public class ScriptFunction extends Function {
  /**
   * Name of the function running the start, aggregate and finish scripts.
   */
  public static final String F_SCRIPT = "script";
  /**
   * Name of the function to evaluate one step of a scripted expression. See {@link com.ixsadex.apollo.service.aggregation.functions.ScriptFunction#expr(String, Aggregatable)}
   */
  public static final String F_EXPR = "expr";

  // compiled scripts
  private CompiledScript exprScript, aggregateScript, finishScript;
  /**
   * Null when the parameter is absent or blank, when compilation failed, or after it once threw at
   * run time; initializeResult then skips it.
   */
  protected CompiledScript startScript;

  /**
   * One context is shared by every evaluation, so any attribute that is not removed stays visible
   * to later calls and to the other scripts.
   */
  protected ScriptContext scriptContext;

  /**
   * Maps each source field name to the variable name its value is bound under in expr; filled only
   * in expr mode, and only after the expression compiles.
   */
  private Map<String, String> safeVarNames = new HashMap<>();

  public ScriptFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    String tmp;

    tmp = getStringParam("startScript");
    // A missing or whitespace-only parameter leaves this script null.
    if (tmp != null && !tmp.trim().isEmpty()) {

      // The cast assumes the engine supports compilation; a ClassCastException is caught like a
      // compile error and leaves the script disabled.
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        startScript = ((Compilable) engine).compile(tmp);
      } catch (Exception e) {
        LOG.warn("Error compiling startScript, disabling", e);
        startScript = null;
      }
    }

    tmp = getStringParam("aggregateScript");
    if (tmp != null && !tmp.trim().isEmpty()) {

      ScriptEngine engine = ScriptEngineFactory.get();

      try {
        aggregateScript = ((Compilable) engine).compile(tmp);
      } catch (Exception e) {
        LOG.warn("Error compiling aggregateScript, disabling", e);
        aggregateScript = null;
      }
    }

    tmp = getStringParam("finishScript");
    if (tmp != null && !tmp.trim().isEmpty()) {

      ScriptEngine engine = ScriptEngineFactory.get();

      try {
        finishScript = ((Compilable) engine).compile(tmp);
      } catch (Exception e) {
        LOG.warn("Error compiling finishScript, disabling", e);
        finishScript = null;
      }
    }

    // In script mode with no usable script, the spec type becomes NOOP, so processEvent matches
    // neither case and finishResult skips script_finish.
    if (spec.type.equals(F_SCRIPT) && startScript == null && aggregateScript == null && finishScript == null) {
      LOG.warn("Empty scripts, function set to noop: " + spec);
      spec.type = FunctionSpec.NOOP;
      scriptContext = null;
    }

    tmp = getStringParam("expr");

    // In expr mode the expression is required; a blank one switches the type to NOOP the same way.
    if (spec.type.equals(F_EXPR)) {
      if (tmp != null && !tmp.trim().isEmpty()) {

        ScriptEngine engine = ScriptEngineFactory.get();

        try {
          exprScript = ((Compilable) engine).compile(tmp);

          // set up safe variable names for the source fields
          for (String var : spec.sourceFields) {
            // Runs only after compile succeeds, so a failed compile leaves the map empty.
            safeVarNames.put(var, safeVarName(var));
          }
        } catch (Exception e) {
          LOG.warn("Error compiling exprScript, disabling", e);
          exprScript = null;
        }
      } else {
        LOG.warn("Empty script, function set to noop: " + spec);
        spec.type = FunctionSpec.NOOP;
        scriptContext = null;
      }
    }

    // The context is built after all the checks above, so the attribute accessors find a non-null
    // context once construction ends.
    scriptContext = new SimpleScriptContext();

    scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
    // Lets scripts reach their own context, for example to keep state between calls.
    scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);

    // Binds this function so scripts can call emit, getResult, discardResult and the attribute
    // accessors.
    scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
  }

  /**
   * Exceptions from the collector propagate to the calling script.
   */
  public  void emit(String key, Aggregatable message) throws Exception {
    context.getCollector().emit(key, message);
  }

  public void discardResult(String key) {
    context.discardResult(key);
  }

  public Aggregatable getResult(String key) {
    return context.getResult(key);
  }

  public  Map<String, Aggregatable> getResults() {
    return context.getResults();
  }

  public void discardAllResults() {
    context.discardAllResults();
  }

  /**
   * Set the initial result value.
   *
   * @param key
   * @param currentTuple
   */
  @Override
  public void initializeResult(String key, Map<String, Object> currentTuple) {
    super.initializeResult(key, currentTuple);

    if (startScript == null) {
      return;
    }
    scriptContext.setAttribute("currentTuple", currentTuple, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
    // Clears values left by a previous event so startScript cannot see them; key and currentTuple
    // stay set after it returns.
    scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
    scriptContext.removeAttribute("result",  ScriptContext.ENGINE_SCOPE);
    try {
      startScript.eval(scriptContext);
    } catch (ScriptException e) {
      LOG.warn("Error executing startScript - disabling", e);
      // Disabling lasts for all later keys, not just this one.
      startScript = null;
    }
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    // Any other type, including NOOP, falls through; the method returns true in every case.
    switch (spec.type) {
      case F_SCRIPT : script(key, event); break;
      case F_EXPR: expr(key, event); break;
    }

    return true;
  }

  /**
   * Evaluate expression script. This function is optimized for the fact that
   * the source fields won't change during execution.
   *
   * @param key
   * @param event
   */
  public void expr(String key, Aggregatable event) {
    if (exprScript == null) {
      return;
    }

    Aggregatable result = context.getResult(key);
    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);

    scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);

    // first set the target field
    Object v = getFirstFieldValue(event, result, targetField, toEvent);
    scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);

    // next set the event type
    scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);

    // now set the source fields
    for (String s : sourceFields) {
      v = this.getFirstFieldValue(event, result, s, fromEvent);
      // These bindings and "value" are not removed afterwards, so they stay until the next call
      // overwrites them.
      scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
    }

    try {
      Object o = exprScript.eval(scriptContext);
      // A null return leaves the target field unchanged, so an expression can skip an event by
      // returning null.
      if (o != null) {
        setField(event, result, targetField, o);
      }
    } catch (ScriptException e) {
      LOG.warn("Error executing scripted expression - disabling", e);
      exprScript = null;
      return;
    } finally {
      // Runs on every path, including the return after an error.
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
    }

  }

  /**
   * Evaluate aggregateScript.
   *
   * @param key
   * @param event
   */
  public void script(String key, Aggregatable event) {
    if (aggregateScript == null) {
      return;
    }

    Aggregatable result = context.getResult(key);
    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);
    // Read from "timestamp_tdt" with the same flag as eventType.
    scriptContext.setAttribute("timestamp", getFirstFieldValue(event, result, "timestamp_tdt", true), ScriptContext.ENGINE_SCOPE);
    try {
      aggregateScript.eval(scriptContext);
    } catch (ScriptException e) {
      LOG.warn("Error executing scripted aggregateEvent - disabling", e);
      aggregateScript = null;
    } finally {
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("timestamp", ScriptContext.ENGINE_SCOPE);
    }

    // When writing into events, the event itself is finished at once; this also runs when
    // aggregateScript failed on this event.
    if (toEvent) {
      script_finish(key, event);
    }
  }

  /**
   * Callback notifying function implementation that the result
   * is ready to finish - i.e. calculate results, etc. The result
   * will be emitted after this call.
   *
   * @param key
   * @param result
   */
  @Override
  public void finishResult(String key, Aggregatable result) {
    // After the NOOP switch nothing runs here.
    if (F_SCRIPT.equals(spec.type)) {
      script_finish(key, result);
    }
  }

  /**
   * Called by finishResult with the result, or by script with the event when toEvent is set.
   */
  public void script_finish(String key, Aggregatable result) {
    if (finishScript == null) {
      return;
    }

    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);

    try {
      finishScript.eval(scriptContext);
      // value is ignored
    } catch (ScriptException e) {
      LOG.warn("Error executing scripted finishAggregation - disabling", e);
      finishScript = null;
      return;
    } finally {
      // Only result is removed; key stays bound.
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
    }

  }

  public  void setAttribute(String name, Object value) {
    // Each accessor checks for a null context and then does nothing, or returns null.
    if (scriptContext != null) {
      scriptContext.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
    }
  }

  public Object getAttribute(String name) {
    if (scriptContext != null) {
      return scriptContext.getAttribute(name, ScriptContext.ENGINE_SCOPE);
    } else {
      return null;
    }
  }

  public void removeAttribute(String name) {
    if (scriptContext != null) {
      scriptContext.removeAttribute(name, ScriptContext.ENGINE_SCOPE);
    }
  }

}
