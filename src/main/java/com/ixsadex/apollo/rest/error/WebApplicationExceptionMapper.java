package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.StatusHelper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Every webapplication exception is mapped to RESTError so we can have a more
 * uniform error format
 */
@Provider
public class WebApplicationExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<WebApplicationException> {

  @Override
  public Response toResponse(WebApplicationException exception) {
    log(exception);
    // Extract the response from the exception
    Response resp = exception.getResponse();
    // The original status is kept, but its entity is dropped in favour of the RESTError body.
    int statusCode = resp.getStatus();
    // Convert it to a status type
    Response.StatusType status = StatusHelper.fromStatusCode(statusCode);

    // Create our rest error with the same status type and metadata
    RESTError error = new RESTError(status, Errors.WebApplication);
    // Copying the metadata keeps headers such as Location or Allow from the original response.
    error.getHeaders().putAll(resp.getMetadata());
    Response newResp = error.toResponse();

    // return our response
    return newResp;
  }
}
