package com.ixsadex.connectors.gcm.feeder;

import com.google.enterprise.connector.pusher.FeedConnection;
import com.google.enterprise.connector.pusher.FeedData;
import com.google.enterprise.connector.pusher.XmlFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

public class LWEFeedConnection implements FeedConnection {

  private static final Logger LOGGER =
    Logger.getLogger(LWEFeedConnection.class.getName());

  // injected when the servlet is started
  static Object endpoint;

  @Override
  public String sendData(FeedData feedData) {
    // Only XmlFeed data is accepted; any other FeedData fails with ClassCastException.
    XmlFeed xmlFeed = (XmlFeed)feedData;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The whole feed is buffered in memory before it is sent.
      xmlFeed.writeTo(baos);
      send(baos.toByteArray());
      LOGGER.info("Sent " + xmlFeed.getRecordCount() + ", data source "
          + xmlFeed.getDataSource());
      return "Success";
    } catch (IOException ioe) {
      LOGGER.warning("Could not process feed:" + ioe.getClass());
      return "Internal Error";
    }
  }

  /**
   * Every failure is swallowed here, so sendData still returns "Success".
   */
  private void send(byte[] data) {
    try {
      // The endpoint is called by reflection, so any object with a public process(InputStream)
      // method works.
      Method m = endpoint.getClass().getMethod("process", InputStream.class);
      m.invoke(endpoint, new ByteArrayInputStream(data));
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  @Override
  public String getContentEncodings() {
    return "base64binary";
  }

  public boolean isBacklogged() {
    return false;
  }
}
