/*
 * Base for Spark components. It holds the configuration component, copies its settings into a
 * SparkConf through SparkUtil, and exposes two port values. Nothing in this class assigns the
 * ports, so they read 0 unless set elsewhere.
 */
package com.ixsadex.spark;

import com.ixsadex.apollo.component.ConfigurationComponent;

import org.apache.commons.configuration.Configuration;
import org.apache.spark.SparkConf;

public class BaseSparkComponent {

  protected final ConfigurationComponent configurationComponent;

  protected int port;
  protected int webUIPort;

  public BaseSparkComponent(ConfigurationComponent configurationComponent) {
    this.configurationComponent = configurationComponent;
  }

  /**
   * Fetches the configuration again on each call, so the SparkConf gets its current values.
   */
  protected void setSparkProperties(SparkConf sparkConf) {
    Configuration config = configurationComponent.getConfiguration();
    SparkUtil.setSparkProperties(sparkConf, config);
  }

  public int getPort() {
    return port;
  }

  public int getWebUIPort() {
    return webUIPort;
  }
}
