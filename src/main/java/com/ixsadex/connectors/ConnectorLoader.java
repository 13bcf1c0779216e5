package com.ixsadex.connectors;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a connector plugin: its jars over the service's own classes.
 */
public class ConnectorLoader extends URLClassLoader {

  public ConnectorLoader(URL[] urls, ClassLoader parent) {
    // URLClassLoader asks the parent first, so a class the service already has wins over one of
    // the same name in the jars.
    super(urls, parent);
  }
}
