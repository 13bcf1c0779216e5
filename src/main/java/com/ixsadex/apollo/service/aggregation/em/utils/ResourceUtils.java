/*
 * Reads numeric parameters from an AggregationType's params map, returning the caller's default
 * when the key is missing or maps to null.
 */
package com.ixsadex.apollo.service.aggregation.em.utils;

import com.ixsadex.apollo.aggregation.AggregationType;

public class ResourceUtils {

    private ResourceUtils() {}

    public static int getIntegerParameter(AggregationType aggregationType, String parameterName, int defaultValue) {
        int returnValue = defaultValue;
        Object object = aggregationType.params.get(parameterName);

        if (object != null) {
            // The value is turned into a string before parsing, so both an Integer and a numeric
            // String work; a non-numeric value throws NumberFormatException rather than falling
            // back to the default.
            returnValue = Integer.parseInt(String.valueOf(object));
        }

        return returnValue;
    }

    public static long getLongParameter(AggregationType aggregationType, String parameterName, long defaultValue) {
        long returnValue = defaultValue;
        Object object = aggregationType.params.get(parameterName);

        if (object != null) {
            returnValue = Long.parseLong(String.valueOf(object));
        }

        return returnValue;
    }
}
