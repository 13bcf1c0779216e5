/*
 * Declares the introspection resource under /introspect: a GET that returns service descriptors in
 * a map keyed by string, and a GET that returns one service's descriptor by name.
 */
package com.ixsadex.apollo.client.resources;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Singleton
@Path("/introspect")
@ServiceName("introspect")
public interface IntrospectionClientResource {
   /**
    * The query parameter local, which defaults to false, arrives as filterLocal.
    */
   @GET
   @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
   Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean filterLocal) throws RESTError;

   @GET
   @Path("{service}")
   @Produces(MediaType.APPLICATION_JSON)
   ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError;
}
