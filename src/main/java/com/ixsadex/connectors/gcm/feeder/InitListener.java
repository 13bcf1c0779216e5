/*
 * Copies the servlet context attribute "endpoint" into the static field that LWEFeedConnection
 * sends feeds through, once when the web application starts.
 */
package com.ixsadex.connectors.gcm.feeder;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InitListener implements ServletContextListener {

  Logger logger = Logger.getLogger(InitListener.class.getName());

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
    Object endpoint = servletContextEvent.getServletContext().getAttribute("endpoint");
    // This must happen before any feed is sent, since send reflects on this object.
    LWEFeedConnection.endpoint = endpoint;
    logger.info("endpoint injected");
  }

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {}
}
