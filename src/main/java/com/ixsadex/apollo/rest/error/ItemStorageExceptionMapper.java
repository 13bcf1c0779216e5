/*
 * Maps an item store read or write failure to 503 Service Unavailable. After logging the
 * exception, it returns a general RESTError that holds a fixed message and the exception as its
 * cause.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemStorageExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<ItemStoreException.ItemStorageException> {

  @Override
  public Response toResponse(ItemStoreException.ItemStorageException e) {
    log(e);
    RESTError error = new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General,
                                    "Problem reading or writing this item", e);
    return error.toResponse();
  }

}
