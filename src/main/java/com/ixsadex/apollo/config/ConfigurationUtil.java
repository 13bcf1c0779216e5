/*
 * Finds where a key is defined inside an aggregated configuration. It walks the child
 * configurations in index order and recurses into nested aggregates. Each value found is paired
 * with the child's registered name, or, when that name is null, with a DynamicConfiguration's
 * source or the child's toString. The other two lookups build on the same index order.
 */
package com.ixsadex.apollo.config;

import com.ixsadex.apollo.common.models.PropertyLocation;
import com.netflix.config.AggregatedConfiguration;
import com.netflix.config.DynamicConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;

public class ConfigurationUtil {
  public static List<PropertyLocation> getPropertyLocations(String key, AggregatedConfiguration aggregatedConfiguration) {
    List<PropertyLocation> list = new ArrayList<>(aggregatedConfiguration.getNumberOfConfigurations());
    List<String> nameList = aggregatedConfiguration.getConfigurationNameList();
    for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
      Configuration c = aggregatedConfiguration.getConfiguration(i);
      if (c.containsKey(key)) {
        if (c instanceof AggregatedConfiguration) {
          // A nested aggregate that contains the key contributes its own children's entries, not
          // an entry under its own name.
          list.addAll(getPropertyLocations(key, (AggregatedConfiguration) c));
        } else {
          // The name comes from the name list at the same index i, so both lists must stay
          // aligned.
          list.add(new PropertyLocation(c.getProperty(key), getName(nameList.get(i), c)));
        }
      }
    }
    return list;
  }

  public static String getSourceForProperty(String key, AggregatedConfiguration configuration) {
    List<PropertyLocation> locations = getPropertyLocations(key, configuration);
    if (locations == null || locations.isEmpty()) {
      return null;
    }
    // Returns the location of the lowest-index match, or null when no child has the key.
    return locations.get(0).getLocation();
  }

  private static String getName(String officialName, Configuration configuration) {
    if (officialName != null) return officialName;

    if (configuration instanceof DynamicConfiguration) {
      return ((DynamicConfiguration) configuration).getSource().toString();
    }
    return configuration.toString();
  }

  public static int getConfigIndexWherePropertyIsDefined(String key, AggregatedConfiguration aggregatedConfiguration) {
    for (int i = 0; i < aggregatedConfiguration.getNumberOfConfigurations(); i++) {
      Configuration c = aggregatedConfiguration.getConfiguration(i);
      if (c.containsKey(key)) {
        // Returns only a top-level index, so a key found inside a nested aggregate reports that
        // aggregate's index; the result is -1 when no child has the key.
        return i;
      }
    }
    return -1;
  }

}
