package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * Filter and field-manipulation function: "when" and "unless" decide whether aggregation continues
 * for an event, while "copy" and "delete" act on fields as side effects.
 */
public class LogicalFunction extends Function {

  public static final String F_WHEN = "when";
  public static final String F_UNLESS = "unless";
  public static final String F_DELETE = "delete";
  public static final String F_COPY = "copy";

  private CompiledScript unlessScript = null;
  private CompiledScript whenScript = null;
  private ScriptContext scriptContext;
  private Map<String, String> safeVarNames = new HashMap<>();

  public LogicalFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    String exprScriptString = getStringParam("expr");
    // A blank or missing "expr" leaves both scripts null, so when/unless fall back to checking
    // whether the source fields hold values.
    if (exprScriptString != null && !exprScriptString.trim().isEmpty()) {
      ScriptEngine engine = ScriptEngineFactory.get();
      CompiledScript script;
      try {
        script = ((Compilable) engine).compile(exprScriptString);
        // Each source field is mapped to a script variable name up front, so per-event evaluation
        // only needs a map lookup.
        for (String var : spec.sourceFields) {
          // ensure proper variable names
          safeVarNames.put(var, safeVarName(var));
        }
      } catch (Exception e) {
        LOG.warn("Error compiling " + spec.type + " script, disabling", e);
        script = null;
        // disable
        spec.type = FunctionSpec.NOOP;
      }
      if (script != null) {
        if (spec.type.equals(LogicalFunction.F_WHEN)) {
          whenScript = script;
        } else if (spec.type.equals(LogicalFunction.F_UNLESS)) {
          unlessScript = script;
        }
      }
    }
    // The context is built only when a script exists; when and unless touch scriptContext only
    // under a non-null script check.
    if (unlessScript != null || whenScript != null) {
      // pre-create the scriptContext and set some common system objects
      scriptContext = new SimpleScriptContext();
      scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
      // Exposes the context itself plus this function as "$", so scripts can read other attributes
      // and call helper methods.
      scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
    }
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
    // Only when and unless can stop aggregation; copy, delete and unknown types always return
    // true.
    switch (spec.type) {
    case F_WHEN :
      return when(key, event);
    case F_UNLESS :
      return unless(key, event);
    case F_COPY :
      copy(key, event);
      break;
    case F_DELETE :
      delete(key, event);
      break;
    default :
      break;
    }
    return true;
  }

  /**
   * Copies the values of each source field, read from the configured source side, to the configured target side under the same field name.
   *
   * @param key   the result key
   * @param event the {@link Aggregatable} source event
   */
  public void copy(String key, Aggregatable event) {
    List<Object> values = new ArrayList<Object>();
    Aggregatable result = context.getResult(key);
    // The values list is reused and cleared per field, so values from one field never carry over
    // into the next.
    for (String fld : sourceFields) {
      values.clear();
      getFieldValues(event, result, fld, values, fromEvent);
      for (Object v : values) {
        addField(event, result, fld, v, toEvent);
      }
    }
  }

  /**
   * This method either (a) evaluates a script or (b) returns false to stop processing if the source field or input script value is not present.
   *
   * @param key   result key
   * @param event the {@link Aggregatable} source event
   *
   * @return true for continuing aggregating
   */
  public boolean when(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    if (whenScript != null) {
      // The attributes are rebuilt on every call because the single scriptContext is shared across
      // events.
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      Object v = getFirstFieldValue(event, result, targetField, toEvent);
      scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);
      // expose source fields as script vars
      for (String s : sourceFields) {
        v = getFirstFieldValue(event, result, s, fromEvent);
        scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
      }
      try {
        Object o = whenScript.eval(scriptContext);
        // Any result whose string form is not "true" (case-insensitive), null included, counts as
        // false.
        return Boolean.parseBoolean(String.valueOf(o));
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted expression - disabling", e);
        // After the first ScriptException the script is dropped for good, and later events use the
        // field-presence check below.
        whenScript = null;
      } finally {
        // "value" and the per-field variables are not removed here; they get overwritten on the
        // next call instead.
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
      }
    }

    // N.B. once the source field has aggregated/added to its list
    // it will remain and when returns true from hereon forward
    // need to pro-actively remove sourceFields once copied if this is a problem
    if (getValues(event, result, true).isEmpty() && getValues(event, result, false).isEmpty()) {
      return false;
    }
    return true;
  }

  /**
   * This method either (a) evaluates a script or (b) returns false to stop processing if the source field or input script value is present.
   *
   * @param key   result key
   * @param event the {@link Aggregatable} source event
   *
   * @return true for continuing aggregating
   */
  public boolean unless(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);

    if (unlessScript != null) {
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      Object v = getFirstFieldValue(event, result, targetField, toEvent);
      scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventType", getFirstFieldValue(event, result, "type_s", true), ScriptContext.ENGINE_SCOPE);
      // expose source fields as script vars
      for (String s : sourceFields) {
        v = getFirstFieldValue(event, result, s, fromEvent);
        scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
      }
      try {
        Object o = unlessScript.eval(scriptContext);
        // The script's boolean is inverted, so a script that returns true stops aggregation for
        // this event.
        return !Boolean.parseBoolean(String.valueOf(o));
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted expression - disabling", e);
        unlessScript = null;
      } finally {
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
      }
    }

    // This is the inverse of when: it continues only when neither side holds any value.
    if (getValues(event, result, true).isEmpty() && getValues(event, result, false).isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * This method removes fields from the message.
   *
   * @param key result key
   * @param event the {@link Aggregatable} source event
   *
   */
  public void delete(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    for (String fld : sourceFields) {
      removeField(event, result, fld);
    }
    // allow deleting of targetField during aggregation
    if (targetField != null) {
      removeField(event, result, targetField);
    }
  }

  /**
   * No result finishing is required with LogicalFunctions. Everything is done during aggregating with side-effects on the event
   *
   * @param key    The key identifying the result.
   * @param result The result to finish.
   */
  @Override
  public void finishResult(String key, Aggregatable result) {
  }
}
