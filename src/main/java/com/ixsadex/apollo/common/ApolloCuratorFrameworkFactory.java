package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Builds the Curator clients the platform uses. The client is returned unstarted; the caller
 * starts and closes it.
 */
public class ApolloCuratorFrameworkFactory {

  private ApolloCuratorFrameworkFactory() {
  }

  /**
   * Only the connect string and retry policy are set; every other setting keeps the Curator
   * builder's default.
   */
  public static CuratorFramework newClient(String connectString, RetryPolicy retryPolicy) {
    return CuratorFrameworkFactory.builder()
        .connectString(connectString)
        .retryPolicy(retryPolicy)
        .build();
  }
}
