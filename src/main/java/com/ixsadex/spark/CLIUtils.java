/*
 * Parses command-line arguments into a fresh configuration and installs it as the global Archaius
 * configuration. Each option is either "--key=value" or "-key value", with any leading dashes
 * removed. For example, ["--a=1", "-b", "2"] sets a=1 and b=2. A trailing key with no value after
 * it is dropped.
 */
package com.ixsadex.spark;

import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConfigurationManager;

import org.apache.commons.configuration.AbstractConfiguration;

public class CLIUtils {

  public static void readCommandlineArgs(String[] args) {
    String key = null;
    ConcurrentCompositeConfiguration configuration = new ApolloConfigurationFactory().createConfiguration();
    for (String arg : args) {
      if (key == null) {
        // A non-null key means the previous argument was a bare key and this argument is its
        // value.
        key = arg.replaceFirst("^-+", "");
        if (key.contains("=")) {
          // The limit of 2 splits only at the first "=", so "x=y=z" gives key x and value "y=z".
          String[] kv = key.split("=", 2);
          setProperty(kv[0], kv[1], configuration);
          key = null;
        }
      } else {
        setProperty(key, arg, configuration);
        key = null;
      }
    }

    ConfigurationManager.install(configuration);
  }

  private static void setProperty(String key, String value, AbstractConfiguration config) {
    config.setProperty(key, value);
    System.out.println("Setting " + key + " = " + value);
  }
}
