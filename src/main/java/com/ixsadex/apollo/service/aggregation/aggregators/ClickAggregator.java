/*
 * Sums time-decayed, position-scaled click weights per key. init reads the half-life, weight
 * script and field names from the aggregation type parameters, adds extra special fields and then
 * calls the parent init, so aggregateEvent can only work after init. For each event,
 * aggregateEvent parses the position, timestamp, base weight and count. It merges the event's
 * filters_orig_ss values into a set on the result and computes a weight with calculateWeight and
 * positionWeight. A script may replace that weight, and count times the weight is added to the
 * result's weight_d. finishResult resets the position field before the parent finishes the result.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregates click-like events into a total weight per key.
 * 
 * <p>Each event contributes its base weight (from the weight field, or the default weight),
 * decayed by its age relative to the reference time using a half-life function and scaled
 * by the position of the clicked item. The per-event weight may be recalculated by an
 * optional script, and is multiplied by the event count.
 * 
 * <p>After aggregation, the position field of the result is set to 0.
 * 
 * <p>Custom input fields:
 * 
 * - filters_orig_ss
 */
public class ClickAggregator extends SpecialFieldsAggregator {
  
  private static final Logger LOG = LoggerFactory.getLogger(ClickAggregator.class);
  
  /**
   * Parameter keys looked up in the aggregation type's parameter map during init.
   */
  public static final String SP_POSITION_FIELD = "positionField";
  public static final String SP_WEIGHT_FIELD = "weightField";
  public static final String SP_POSITION = "position";
  public static final String SP_DEFAULT_WEIGHT = "defaultWeight";
  public static final String SP_WEIGHT_SCRIPT = "weightScript";
  public static final String SP_HALF_LIFE = "halfLife";
  public static final String SP_COUNT_FIELD = "countField";

  // by default assume we have this value: 
  public static final String DEFAULT_POSITION_FIELD = "params.position_s";
  
  /**
   * Parses event timestamps; a ParseException from it causes the event to be skipped.
   */
  private DateUtils       dateUtils = new DateUtils(false);
  /**
   * Half-life in milliseconds; init replaces it when the halfLife parameter, given in seconds, is
   * a positive integer.
   */
  public long             halfLife = 30L * 24 * 3600 * 1000; // 1month = 30*24h*3600s*1000ms
  /**
   * Base weight used when an event has no weight field or its value does not parse as a float.
   */
  public float            defaultWeight = 0.1f;
  public String           weightScript = null;
  /**
   * Time in milliseconds that event ages are measured against; taken from the context in init.
   */
  public long             referenceTime;
  public String           positionField;
  public String           timestampField;
  public String           weightField;
  public String           countField;

  @Override
  public void init(String name, AggregationContext context, AggregatorFunctionFactory factory) {
    // These fields, and weightField below, are added to the inherited specialFields before
    // super.init runs.
    specialFields.add("filters_orig_ss");
    specialFields.add("type_s");
    referenceTime = context.getReferenceTime();
    AggregationType aggregationType = context.getAggregationType();
    Object halfLifeValue = aggregationType.getParameter(SP_HALF_LIFE);
    if (halfLifeValue != null) {
      String halfLifeString = String.valueOf(halfLifeValue);
      if (!halfLifeString.trim().isEmpty()) {
        try {
          // A value such as "1d" throws and keeps the default; "86400" gives 86,400,000 ms, which
          // is one day.
          long life = Long.parseLong(String.valueOf(halfLifeString));
          if (life > 0) {
            halfLife = life * 1000; // assuming this is in *seconds* instead of ms
          } else {
            LOG.warn("invalid 'halfLife' parameter, using default " + (halfLife / 1000));
          }
        } catch (Exception e) {
          LOG.warn("invalid 'halfLife' parameter, using default " + (halfLife / 1000), e);
        }
      }
    }
    // The effective half-life is written back as a millisecond string, so later readers of this
    // parameter see milliseconds, not the seconds originally supplied.
    aggregationType.setParameter(SP_HALF_LIFE, Long.toString(halfLife));
    Object weightScriptValue = aggregationType.getParameter(SP_WEIGHT_SCRIPT);
    // Any non-null parameter value is turned into a string and turns on script weighting in
    // aggregateEvent.
    weightScript = (weightScriptValue != null ? String.valueOf(weightScriptValue) : null);
    
    // parse paremeters:
    if (aggregationType.getParamMap().containsKey(SP_POSITION_FIELD)) {
      positionField = aggregationType.getParameter(SP_POSITION_FIELD);
    } else {
      positionField = DEFAULT_POSITION_FIELD;
    }    

    if (aggregationType.getParamMap().containsKey("timestampField")) {
      timestampField = aggregationType.getParameter("timestampField");
    } else {
      timestampField = "timestamp_tdt";
    }

    if (aggregationType.getParamMap().containsKey(SP_WEIGHT_FIELD)) {
      weightField = aggregationType.getParameter(SP_WEIGHT_FIELD);
    } else {
      weightField = "weight_d";
    }
    specialFields.add(weightField);    
    
    super.init(name, context, factory);
    
    // Set after super.init; scripts see halfLife in milliseconds.
    scriptContext.setAttribute("halfLife", halfLife, ScriptContext.ENGINE_SCOPE);

    if (aggregationType.getParamMap().containsKey(SP_COUNT_FIELD)) {
      countField = aggregationType.getParameter(SP_COUNT_FIELD);
    } else {
      countField = "count_i";
    }        
  }
  
  @Override
  public void aggregateEvent(String key, Map<String,Object> tuple, Aggregatable result, Aggregatable event) {

    // first - get the position value for this event:
    int position = -1;
    
    // Position stays -1 when the field is absent or unparseable, and positionWeight gives a factor
    // of 1 to anything below 1.
    Object value = event.getFirstFieldValue(positionField);
    if (value != null) {
      if (value instanceof Number) {
        position = ((Number) value).intValue();
      } else {
        try {
          position = Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
          LOG.warn("-invalid position param " + value + ", assuming 0");
        }
      }
    }    
    
    // get currentTime based on timestamp:    
    value = event.getFirstFieldValue(timestampField);
    // An event without a parseable timestamp returns before any weight, filter or parent
    // aggregation is applied, so it leaves the result untouched.
    if (value == null) {
      LOG.warn("missing timestamp: " + event + ", skipping event " + event);
      return;
    }

    DateTime eventTime = null;
    
    try {
      eventTime = dateUtils.parse(value);
    } catch (ParseException e) {
      LOG.warn("invalid timestamp: " + value + ", skipping event " + event);
      return;
    }
    
    // get base weight for this event:
    float eventWeight = defaultWeight;
    // A numeric or parseable weight overrides defaultWeight; a weight of zero is kept and makes
    // the decayed weight zero.
    value = event.getFirstFieldValue(weightField);
    if (value != null) {
      if (value instanceof Number) {
        eventWeight = ((Number) value).floatValue();
      } else {
        try {
          eventWeight = Float.parseFloat(String.valueOf(value));
        } catch (Exception e) {
          LOG.warn("-invalid weight " + value + ", assuming " + defaultWeight);
        }
      }
    }
    
    int count = 1;
    // An event carrying aggr_id_s counts once; only other events read a multiplier from
    // countField, and a count of 0 adds nothing while a negative count subtracts.
    if (!isAggregateEvent(event)) {
      value = event.getFirstFieldValue(countField);
      if (value != null) {
        if (value instanceof Number) {
          count = ((Number) value).intValue();
        } else {
          try {
            count = Integer.parseInt(String.valueOf(value));
          } catch (Exception e) {
            LOG.warn("-invalid count " + value + ", assuming 1");
          }
        }
      }
    }
    
    // get multi-valued field:
    List<Object> curFiltersOriginal = event.getFieldValues("filters_orig_ss");
    value = event.getFirstFieldValue("flag_s");
    String eventFlag = (value != null ? String.valueOf(value) : null);    
    
    if (curFiltersOriginal != null) {
      // The result holds one Set in filters_orig_ss, created on first use, so a filter string
      // repeated across events is stored once.
      Set<String> filtersOriginal = (Set<String>) result.getFirstFieldValue("filters_orig_ss");
      if (filtersOriginal == null) {
        filtersOriginal = new HashSet<String>();
        result.setField("filters_orig_ss", filtersOriginal);
      }
      for (Object filter : curFiltersOriginal) {
        filtersOriginal.add(String.valueOf(filter));
      }
    }
    
    // With the default 30-day half-life, weight 1.0, an event 30 days before referenceTime and
    // position 3, the result is 1.0 * 2^-1 = 0.5, times 1.20 = 0.6.
    float w = calculateWeight(eventTime.getMillis(), referenceTime, eventWeight, position);
    
    // event weight relative to referenceTime, possibly recalculated by a script
    if (weightScript != null) {
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventTime", eventTime.getMillis(), ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventWeight", eventWeight, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("position", position, ScriptContext.ENGINE_SCOPE);
      // The script receives the computed, decayed weight under the name defaultWeight, and the
      // undecayed base weight as eventWeight.
      scriptContext.setAttribute("defaultWeight", w, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("eventFlag", eventFlag, ScriptContext.ENGINE_SCOPE);
      try {
        scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
        ScriptEngine engine = ScriptEngineFactory.get();
        // The engine is fetched for each event and evaluated against the shared scriptContext,
        // whose attributes above are overwritten for every event.
        value = engine.eval(weightScript, scriptContext);
        // The script result is parsed as a float; a non-numeric or null result keeps the
        // computed weight for this event.
        w = Float.parseFloat(String.valueOf(value));
      } catch (NumberFormatException e) {
        LOG.warn("-invalid scripted weight " + value + ", assuming " + w);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted calculateWeight, disabling", e);
        // A script error clears weightScript, so this event and every later event in this instance
        // use the computed weight.
        weightScript = null;
      }
    }
    
    double curTotalWeight = getWeight(result);
    // For example, count 2 and weight 0.6 add 1.2 to the running total.
    curTotalWeight += (count * w);

    setWeight(result, curTotalWeight);
    
    // The parent aggregation runs after weight_d has been updated.
    super.aggregateEvent(key, tuple, result, event);
  }

  private boolean isAggregateEvent(Aggregatable event) {
    // If aggr_id_s is present, with any value, the event is treated as already aggregated.
    return event.getFirstFieldValue("aggr_id_s") != null;
  }

  /**
   * Writes to the fixed field weight_d, whatever weightField is configured.
   */
  public Aggregatable setWeight(Aggregatable result, double curTotalWeight) {
    return result.setField("weight_d", curTotalWeight);
  }

  public double getWeight(Aggregatable result) {
    // The stored total must be a Double; a missing value counts as 0.0.
    Double weight = (Double)result.getFirstFieldValue("weight_d");
    return weight != null ? weight.doubleValue() : 0.0;
  }

  protected float calculateWeight(long eventTime, long endTime, float eventWeight, int position) {
    float w = 0;
    long delta = endTime - eventTime;    
    // An event at or after referenceTime is not decayed and keeps its full base weight.
    if (delta > 0) {
      if (eventWeight == 0) {
        // ignore
      } else {
        // half-life function
        double exp = (double)delta / halfLife;
        // The weight halves with each elapsed half-life, so an age of two half-lives gives a
        // quarter of the base weight.
        w = (float) (eventWeight * Math.pow(2.0, -exp));
      }
    } else {
      w = eventWeight;
    }
    
    // re-calculate position-weighting:
    w = positionWeight(w, position);
        
    return w;
  }  
    
  protected float positionWeight(float eventWeight, int position) {
    float w;
    // scale the event weight by the position of the item
    if (position < 1) {
      w = 1; // 100% of event weight
    } else if (position < 11) {
      // Positions 1 to 10 use a fixed table: 1 gives 0.70, 2, 5 and 6 give 1.0, 3, 4 and 10 give
      // 1.20, and 7 to 9 rise from 1.05 to 1.15.
      switch (position) {
        case 1: w = 0.70f; break;
        case 2:
        case 5:
        case 6:
        default: w = 1.0f; break;
        case 3:
        case 4: w =  1.20f; break;
        case 7: w = 1.05f; break;
        case 8: w = 1.10f; break;
        case 9: w = 1.15f; break;
        case 10: w = 1.20f; break;
      }
    } else if (position > 10 && position <= 25) {
      // Rises from about 1.26 at position 11 to about 1.995 at position 25, close to the 2.0 used
      // for higher positions.
      w = (float) ((0.95 * Math.log1p(position)) - 1.1);
    } else {
      w = 2.0f; // cap the max amount at 200% of the original weight
    }
    return eventWeight * w;
  }
  
  @Override
  public void finishResult(String key, Aggregatable result) {
    if (result == null) return;
    // The summed result carries position 0, not the position of any single event.
    result.setField(positionField, 0);
    super.finishResult(key, result);
  }
  
}
