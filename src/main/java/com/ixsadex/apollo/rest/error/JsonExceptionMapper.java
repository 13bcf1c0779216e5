/*
 * Turns Jackson processing failures into RESTErrors that carry Jackson's own message. Input
 * problems become 400 responses, while output problems and any unrecognised failure become 500,
 * and each case has its own error code.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;

@Provider
public class JsonExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<JsonProcessingException> {

  @Override
  public Response toResponse(JsonProcessingException e) {
    log(e);

    RESTError error;
    // Parse and mapping errors come from bad client JSON, hence 400, while generation errors arise
    // while writing output, hence 500. Any other JsonProcessingException subtype falls through to
    // JsonUnknown.
    if (e instanceof JsonParseException)
      error = new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, e.getMessage());
    else if (e instanceof JsonMappingException)
      error = new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping, e.getMessage());
    else if (e instanceof JsonGenerationException)
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonGenerate, e.getMessage());
    else
      error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonUnknown, e.getMessage());
    return error.toResponse();
  }
}
