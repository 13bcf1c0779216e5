/*
 * Catch-all mapper that logs any Throwable and answers with a 500 general RESTError that carries
 * the throwable as its cause.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Catch all exceptions -- make sure the response maps to a RESTError
 */
@Provider
public class DefaultExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<Throwable> {

  @Override
  public Response toResponse(Throwable throwable) {
    log(throwable);
    // A message of "boom" becomes "Error: boom", and a null message falls back to the fixed
    // administrator notice.
    RESTError error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
            throwable.getMessage() != null ? "Error: " + throwable.getMessage() :
                    "We had an internal server error.  Please contact your administrator.", throwable);

    return error.toResponse();
  }
}
