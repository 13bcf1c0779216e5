package com.ixsadex.connectors.http.robots;

import java.io.Serializable;

/**
 * The rules a site's robots.txt gives a crawler, as a {@link BaseRobotsParser} reads them.
 */
public abstract class BaseRobotRules implements Serializable {
  /**
   * The version is declared, so the serialized forms of subclasses do not rest on a computed
   * default.
   */
  private static final long serialVersionUID = 1L;
}
