/*
 * Maps an item version mismatch to 409 Conflict with a fixed message. The exception is logged but,
 * unlike in the other item mappers, it is not passed to the RESTError as a cause.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemVersionExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<ItemStoreException.ItemVersionException> {

  @Override
  public Response toResponse(ItemStoreException.ItemVersionException e) {
    log(e);
    RESTError error = new RESTError(Response.Status.CONFLICT, Errors.General,
                                    "Wrong version for item");
    return error.toResponse();
  }

}
