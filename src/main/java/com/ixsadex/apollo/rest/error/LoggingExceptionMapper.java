/*
 * Base class for the mappers, whose log method writes each mapped exception with its stack trace
 * at warn level.
 */
package com.ixsadex.apollo.rest.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingExceptionMapper {
  private static Logger LOG = LoggerFactory.getLogger(LoggingExceptionMapper.class);

  public void log(Throwable throwable) {
    LOG.warn("Send exception to rs client", throwable);
  }
}
