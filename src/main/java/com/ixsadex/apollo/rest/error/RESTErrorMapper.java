/*
 * A RESTError is both the exception and its own reply, so this mapper only logs it and then passes
 * its response back as is.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Returns the response a RESTError already carries.
 */
@Provider
public class RESTErrorMapper extends LoggingExceptionMapper implements ExceptionMapper<RESTError> {
  @Override
  public Response toResponse(RESTError exception) {
    log(exception);

    return exception.toResponse();
  }
}
