package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Copies all non-key, non-id fields of each event into the result, except the configured special
 * fields, which subclasses handle themselves.
 */
public class SpecialFieldsAggregator extends EventAggregator {
  
  public static final String SP_SPECIAL_FIELDS = "specialFields";
  public Set<String> specialFields = new HashSet<>();

  @Override
  public void init(String name, AggregationContext context,
      AggregatorFunctionFactory factory) {
    AggregationType aggregationType = context.getAggregationType();
    // Accepts a collection, an array, or a string split on whitespace and commas; empty tokens are
    // dropped.
    Object special = aggregationType.getParameter(SP_SPECIAL_FIELDS);
    if (special != null) {
      if (special instanceof Collection) {
        for (Object item : (Collection<?>)special) {
          specialFields.add(String.valueOf(item));
        }
      } else if (special instanceof Object[]) {
        for (Object item : (Object[])special) {
          specialFields.add(String.valueOf(item));
        }
      } else {
        // special string
        String[] specials = String.valueOf(special).split("[\\s,]+");
        for (String s : specials) {
          if (s != null && s.length() != 0) {
            specialFields.add(s);
          }
        }
      }
    }
    // Rewrites the parameter as one comma-joined string, which also includes fields added by
    // subclasses before this runs.
    aggregationType.setParameter(SP_SPECIAL_FIELDS, Joiner.on(',').join(specialFields));
    super.init(name, context, factory);
  }
  
  @Override
  protected void aggregateEvent(String key, Map<String,Object> tuple, Aggregatable result, Aggregatable event) {    
    // 1st standard aggregation logic: takes all NON-KEY and NON-SPECIAL fields and places in result.  Multi-valued is a natural
    // consequence of this but does not concern us here.
    for (String name : event.getFieldNames()) {
      // Key fields and id are never copied, because the result already carries its key.
      if (tuple.containsKey(name) || name.equals("id") ||
          (!specialFields.isEmpty() && specialFields.contains(name))) continue;
      List<Object> values = event.getFieldValues(name);
      // skip empty fields
      if (values.isEmpty()) continue;
      for (Object value : values) {
        // skip null values in multi-valued fields
        if (value == null) continue;
        List<Object> existing = result.getFieldValues(name);
        if (existing == null || existing.size() == 0) {
          // must be a new value, or empty (how can that be?)
          result.setField(name, value);
          continue;
        }

        // numeric values are summed, others are collected
        if (value instanceof Number && existing.get(0) instanceof Number) {
          double w = ((Number)value).doubleValue();
          for (Object existingValue : existing) {
            w += ((Number)existingValue).doubleValue();
          }
          result.setField(name, w);
        } else {
          // collect distinct values
          if (!existing.contains(value)) {
            // Non-numeric values collect as distinct values; equality decides duplicates.
            result.addField(name, value);
          }
        }        
      }
    }    
    super.aggregateEvent(key, tuple, result, event);
  }
  
  protected void aggregateNumericField(Aggregatable result, Map.Entry<String,Object> currentField, Number currentValue, List<Object> existingResultValue) throws ExecutionException {
    double w = currentValue.doubleValue();
    for (Object existingValue : existingResultValue) {
      w += ((Number)existingValue).doubleValue();
    }
    result.setField(currentField.getKey(), w);    
  }

  protected void aggregateNonNumericField(Aggregatable result, Map.Entry<String,Object> currentField, Object currentValue, List<Object> existingResultValues) throws ExecutionException {
    if (!existingResultValues.contains(currentValue)) {
      result.addField(currentField.getKey(), currentValue);
    }
  }  
}
