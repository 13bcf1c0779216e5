package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

/**
 * Callback of the dynamicSchema feature: switches a collection to or from Solr's managed schema.
 */
@ServiceName("dynamicSchema")
@Path("/dynamicSchema")
public interface ManagedSchemaClientResource {

  /**
   * The body is the changed Feature as JSON. Nothing is returned to the caller.
   */
  @POST
  @Path("_changed")
  @Consumes("application/json")
  void changeCallback(Feature feature) throws RESTError;
}
