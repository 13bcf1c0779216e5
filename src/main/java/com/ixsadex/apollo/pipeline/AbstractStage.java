/*
 * Base stage that runs as a Camel Processor. It takes the exchange body, reads the stage config
 * the pipeline route stamped onto it, and drains the exchange's messages one by one. Each message
 * goes through the subclass's process, and the result is reported to the exchange callback and
 * counted in meters. A skip flag short-circuits the whole stage. In simulate mode, stages marked
 * WithSideEffects pass messages through unchanged. An optional condition script decides for each
 * message whether it is processed or passed through. An error in one message is reported, and the
 * loop goes on with the rest.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for pipeline stages.
 */
public abstract class AbstractStage<M, E extends AbstractPipelineExchange<M>, SC extends StageConfig> implements Stage<M, E, SC>, Processor {

  private static final Logger logger = LoggerFactory.getLogger(AbstractStage.class);
  private final Class<E> exchangeClass;
  /**
   * Volatile flag read by doInit, which is synchronized so that init runs once. If init throws,
   * the flag stays false and the next doInit retries it.
   */
  private volatile boolean initialized = false;
  
  protected AbstractStage(Class<E> exchangeClass) {
    this.exchangeClass = exchangeClass;
  }

  public synchronized void doInit() throws Exception {
    if (initialized) return;
    this.init();
    initialized = true;
  }

  protected String escapeKey(String key) {
    // For example "a.b.c" becomes "a_b_c".
    return key.replace('.', '_');
  }

  @JsonIgnore
  public abstract String getPipelineType();

  /**
   * Hook for setup that subclasses override; the default does nothing.
   */
  public void init() throws Exception {}

  public abstract Class<SC> getStageConfigClass();


  @Override
  public void process(Exchange exchange) throws Exception {
    E ourExchange = exchange.getIn().getBody(exchangeClass);
    // Null means the body was missing or could not be converted to the exchange class.
    if (ourExchange == null) {
      throw new Exception("Did not find a " + exchangeClass + " message body in Camel PipelineExchange");
    }
    SC stageConfig = (SC) ourExchange.getStageConfig();
    MetricRegistry metricRegistry = ourExchange.getMetrics();
    // A skipped stage returns before the loop, so its messages are not drained and finish is not
    // called here.
    if (stageConfig.getSkip()) {
      //mark skip meter for the stage
      markSkipMeterForStage(metricRegistry, stageConfig);
      return;
    }
    while (ourExchange.hasNext()) {
      M next = ourExchange.next();
      // MetricRegistry.name joins parts with dots; a config of type "tika" without an id times
      // into "stages.tika.anonymous.process".
      Timer.Context timer = metricRegistry.timer(MetricRegistry.name("stages", stageConfig.getType(), getId(stageConfig), "process")).time();
      try {
        ourExchange.getCallback().report(next, "input", this, ourExchange.getContext(), stageConfig);
        // An absent simulate property counts as false.
        Boolean simulate = ourExchange.getContext().getProperty("simulate", false, Boolean.class);
        if (simulate && WithSideEffects.class.isAssignableFrom(this.getClass())) {
          ourExchange.getCallback().report(next, "skip-side-effects", this, ourExchange.getContext(), stageConfig);
          // In simulation the message is written on unchanged, and no ok meter is marked.
          ourExchange.write(next);
        } else {
          final boolean conditionCheck;
          // A null condition means every message is processed.
          if (stageConfig.condition != null) {
            conditionCheck = runConditionalScript(stageConfig.condition, next, ourExchange.getContext());
          } else {
            conditionCheck = true;
          }
          if (conditionCheck) {
            // The exchange itself is passed as the collector, so the subclass emits its output
            // into the same exchange.
            process(next, ourExchange.getContext(), stageConfig, (PipelineCollector<M>)ourExchange, ourExchange.getCallback());
            ourExchange.getCallback().onComplete(next, this, ourExchange.getContext(), stageConfig);
            markOkMeterForStage(metricRegistry, stageConfig);
          } else {
            ourExchange.getCallback().report(next, "condition-fail", this, ourExchange.getContext(), stageConfig);
            // A message that fails the condition is written on unchanged.
            ourExchange.write(next);
          }
        }
      } catch (Exception e) {
        // This method writes nothing for the failed message. Script errors and non-boolean script
        // results also end up here.
        ourExchange.getCallback().onError(next, this, ourExchange.getContext(), stageConfig, e);
        markErrorMeterForStage(metricRegistry, stageConfig);
      } finally {
        // Closed in finally, so the timer records every path, including errors.
        timer.close();
      }
    }
    ourExchange.finish();
  }

  private boolean runConditionalScript(String script, M entity, PipelineContext context) throws Exception {
    logger.debug("Running conditional script for stage " + getClass().getSimpleName());
    // Each call uses a fresh context, so bindings do not carry over between messages. Subclass
    // entries are set last and can override logger, _context or ctx.
    SimpleScriptContext ctx = new SimpleScriptContext();
    ctx.setAttribute("logger",logger, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_context",context, ScriptContext.ENGINE_SCOPE); // don't pollute global context
    ctx.setAttribute("ctx",context, ScriptContext.ENGINE_SCOPE); // don't pollute global context
    for (Map.Entry<String,Object> entry: getConditionalScriptContext(entity, context).entrySet()) {
      ctx.setAttribute(entry.getKey(), entry.getValue(), ScriptContext.ENGINE_SCOPE);
    }
    try {
      Object res = ScriptEngineFactory.get().eval(script, ctx);
      logger.debug("Conditional script result: " + res);
      if (res == null) throw new Exception("Result from conditional script for stage " + getClass().getSimpleName() + " is null when should be boolean");
      // Only a Boolean result is accepted; null or any other type is an error.
      if (!(res instanceof Boolean)) throw new Exception("Result from conditional script for stage " + getClass().getSimpleName() + " is " + res.getClass().getSimpleName() + " when should be boolean");
      return (Boolean)res;
    } catch (ScriptException e) {
      throw new Exception("Failed to run conditional script on stage " + getClass().getSimpleName(), e);
    }
  }

  /**
   * Subclasses override this to add script variables built from the message and context.
   */
  protected Map<String,Object> getConditionalScriptContext(M entity, PipelineContext context) {
    return Collections.emptyMap();
  }

  /**
   * String id for stage for metrics
   */
  private String getId(SC stageConfig) {
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    }
    return "anonymous";
  }

  /**
   * Mark meter for successful procession of document.
   */
  private void markOkMeterForStage(MetricRegistry registry, SC stageConfig) {
    // Marks two meters, one per stage id and one per stage type. With pipeline type "index",
    // config type "tika" and id "t1" these are "stages.index.tika.stage.t1.ok" and
    // "stages.index.tika.ok".
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "ok")).mark();
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "ok")).mark();
  }

  private void markSkipMeterForStage(MetricRegistry registry, SC stageConfig) {
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "skip")).mark();
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "skip")).mark();
  }

  private void markErrorMeterForStage(MetricRegistry registry, SC stageConfig) {
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "stage", getId(stageConfig), "error")).mark();
    registry.meter(MetricRegistry.name("stages", getPipelineType(), stageConfig.getType(), "error")).mark();
  }
}
