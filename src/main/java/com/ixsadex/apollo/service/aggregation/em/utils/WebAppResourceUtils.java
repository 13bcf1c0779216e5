package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.util.StringUtils;

import java.util.List;

/**
 * Helpers that read typed job parameters out of an AggregationType, falling back to a default.
 */
public class WebAppResourceUtils {
  /**
   * Private constructor to ensure that utility class is only used statically.
   */
  private WebAppResourceUtils() {}

  /**
   * @param aggregationType - aggregation job's type
   * @param parameterName - parameter of interest
   * @param defaultValue - use if <parameterName> is not specified
   * @return - return the int value of <parameterName> in aggregationType if available, else default value.
   */
  public static int getIntegerParameter(AggregationType aggregationType, String parameterName, int defaultValue) {
    int returnValue = defaultValue;
    Object object = aggregationType.getParameter(parameterName);
    if (object != null) {
      // Any non-null value is parsed through its string form, so "42" and 42 both give 42; a
      // non-numeric value throws NumberFormatException instead of using the default.
      returnValue = Integer.parseInt(String.valueOf(object));
    }
    return returnValue;
  }

  /**
   * @param aggregationType - aggregation job's type
   * @param parameterName - parameter of interest
   * @param defaultValue - use if <parameterName> is not specified
   * @return - return the long value of <parameterName> in aggregationType if available, else default value.
   */
  public static long getLongParameter(AggregationType aggregationType, String parameterName, long defaultValue) {
    long returnValue = defaultValue;
    Object object = aggregationType.getParameter(parameterName);
    if (object != null) {
      returnValue = Long.parseLong(String.valueOf(object));
    }
    return returnValue;
  }

  /**
   * @param aggregationType - aggregation job's type
   * @param parameterName - parameter of interest
   * @param defaultValue - use if <parameterName> is not specified
   * @return - return the List<String> value of <parameterName> in aggregationType if available, else default value.
   */
  @SuppressWarnings("unchecked")
  public static List<String> getListParameter(
      AggregationType aggregationType, String parameterName, List<String> defaultValue) {
    List<String> returnValue = defaultValue;
    Object object = aggregationType.getParameter(parameterName);
    if (object != null) {
      if (object instanceof String) {
        // A string value is split into a list; any other non-null value is cast without checking,
        // so a wrong element type only fails later, when an element is used.
        return StringUtils.toList((String) object);
      } else {
        returnValue = (List<String>) object;
      }
    }
    return returnValue;
  }
}
