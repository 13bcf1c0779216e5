/*
 * Maps an item serialization failure to 400 Bad Request, marking it as a fault in the request. It
 * logs the exception, then returns a general RESTError with a fixed message and the exception as
 * its cause.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemSerializationExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<ItemStoreException.ItemSerializationException> {

  @Override
  public Response toResponse(ItemStoreException.ItemSerializationException e) {
    log(e);
    RESTError error = new RESTError(Response.Status.BAD_REQUEST, Errors.General,
                                    "Could not serialize this item", e);
    return error.toResponse();
  }

}
