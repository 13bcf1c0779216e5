/*
 * Delivers connector feeds to an endpoint object held in a static field, within the same process.
 * sendData serializes the XmlFeed to bytes, send hands them as a stream to the endpoint's
 * process(InputStream) method, found by reflection, and sendData turns the outcome into a status
 * string. The endpoint must be set before the first send.
 */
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
    // Only XmlFeed instances are accepted; any other FeedData type fails this cast.
    XmlFeed xmlFeed = (XmlFeed)feedData;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      xmlFeed.writeTo(baos);
      send(baos.toByteArray());
      LOGGER.info("Sent " + xmlFeed.getRecordCount() + ", data source "
          + xmlFeed.getDataSource());
      return "Success";
    } catch (IOException ioe) {
      // Serialization failures log only the exception class and share the endpoint-failure status.
      LOGGER.warning("Could not process feed:" + ioe.getClass());
      return "Internal Error";
    } catch (IllegalStateException ise) {
      // The cause holds the underlying reflective error that send wrapped.
      LOGGER.warning("Could not process feed:" + ise.getCause());
      return "Internal Error";
    }
  }

  /**
   * Every failure is rethrown here as an IllegalStateException, so sendData reports an error.
   */
  private void send(byte[] data) {
    try {
      // The lookup runs on the runtime class at each call, so any object with a public
      // process(InputStream) method works without a shared compile-time type.
      Method m = endpoint.getClass().getMethod("process", InputStream.class);
      m.invoke(endpoint, new ByteArrayInputStream(data));
    } catch (SecurityException e) {
      throw new IllegalStateException("Could not call endpoint", e);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Could not call endpoint", e);
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException("Could not call endpoint", e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException("Could not call endpoint", e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException("Could not call endpoint", e);
    }
  }

  @Override
  public String getContentEncodings() {
    return "base64binary";
  }

  /**
   * Always false, so callers never treat this connection as backlogged.
   */
  public boolean isBacklogged() {
    return false;
  }
}
