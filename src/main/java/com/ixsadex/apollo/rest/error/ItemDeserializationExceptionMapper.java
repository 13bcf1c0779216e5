/*
 * Maps an item deserialization failure from the item store to a 500 response. The exception is
 * first logged through the shared warning logger, then wrapped with a fixed message and the cause
 * in a general RESTError, whose toResponse builds the reply.
 */
package com.ixsadex.apollo.rest.error;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ItemStoreException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ItemDeserializationExceptionMapper extends LoggingExceptionMapper implements ExceptionMapper<ItemStoreException.ItemDeserializationException> {

  @Override
  public Response toResponse(ItemStoreException.ItemDeserializationException e) {
    log(e);
    RESTError error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
                                    "Could not deserialize this item", e);
    return error.toResponse();
  }

}
