/*
 * Applies a compiled regular expression to each event's string field values, either splitting them
 * into parts or rewriting matches with a replacement. The constructor compiles the pattern and
 * turns the shared spec into a noop when the regex is empty or invalid, or when replace has no
 * replacement, so processEvent then does nothing. Both operations append into one list stored in
 * targetField, on the event or on the result depending on toEvent. finishResult has nothing left
 * to do.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Function for regex based ops
 */
public class RegexFunction extends Function {

  public static final String F_REPLACE = "replace";
  public static final String F_SPLIT = "split";

  private String regex = null;
  private Pattern regexPattern = null;
  private String replace = null;
  private boolean splitLowercase = false;

  public static final String SP_REGEX = "regex";
  public static final String SP_SPLIT_LOWER = "lower";
  public static final String SP_REPLACE = "replace";

  public RegexFunction(FunctionSpec spec, AggregationContext context) {
    super(spec, context);
    regex = getStringParam(SP_REGEX);
    if (regex == null || regex.length() == 0) {
      LOG.warn("Empty regex in " + spec + ", disabling");
      // Setting the spec type to noop makes processEvent fall through to its default branch for
      // every later event.
      spec.type = FunctionSpec.NOOP;
    } else {
      try {
        regexPattern = Pattern.compile(regex);
      } catch (PatternSyntaxException pe) {
        LOG.warn("Invalid regex in " + spec + ", disabling");
        spec.type = FunctionSpec.NOOP;
      }
    }
    // handle split case
    splitLowercase = getBooleanParam(SP_SPLIT_LOWER, false);
    // handle replace case
    replace = getStringParam(SP_REPLACE);
    // An empty replacement string is allowed and deletes the matches; only a missing one disables
    // replace.
    if (F_REPLACE.equals(spec.type) && replace == null) {
      LOG.warn("Missing replace pattern in " + spec + ", disabling");
      spec.type = FunctionSpec.NOOP;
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
    switch (spec.type) {
      case F_REPLACE:
        replace(key, event);
        break;
      case F_SPLIT:
        split(key, event);
        break;
      default:
        break;
    }
    return true;
  }

  public void split(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    // The list is created once and then reused, so parts keep accumulating across events on the
    // same target.
    List<String> ss = (List)getFirstFieldValue(event, result, targetField, toEvent);
    if (ss == null) {
      ss = new ArrayList<String>();
      setField(event, result, targetField, ss);
    }
    for (String s : values) {
      // Pattern.split drops trailing empty parts, so regex "," on "a,B,," gives a and B, or a and
      // b when lower is set.
      String[] split = regexPattern.split(s);
      for (String sp : split) {
        if (splitLowercase) {
          sp = sp.toLowerCase(Locale.US);
        }
        ss.add(sp);
      }
    }
  }

  public void replace(String key, Aggregatable event) {
    Aggregatable result = context.getResult(key);
    List<String> values = getStringValues(event, result);
    if (values.isEmpty()) {
      return;
    }
    List<String> ss = (List)getFirstFieldValue(event, result, targetField, toEvent);
    if (ss == null) {
      ss = new ArrayList<String>();
      setField(event, result, targetField, ss);
    }
    for (String s : values) {
      // replaceAll treats $n in the replacement as a group reference, so regex (\d+) with #$1
      // turns x12 into x#12.
      String replaced = regexPattern.matcher(s).replaceAll(replace);
      ss.add(replaced);
    }
  }

  /**
   * No result finishing is required for filters.
   *
   * @param key    The key identifying the result.
   * @param result The result to finish.
   */
  @Override
  public void finishResult(String key, Aggregatable result) {
  }

}
