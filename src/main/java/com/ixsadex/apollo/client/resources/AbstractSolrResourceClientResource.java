/*
 * Declares, with no base path of its own, a PUT that imports a resource into a named collection
 * from a multipart form body and a GET that exports that collection's resource as raw bytes.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

public interface AbstractSolrResourceClientResource {
  @PUT
  @Path("{collection}")
  @Consumes("multipart/form-data")
  void importResource(@PathParam("collection") String collection, FormDataMultiPart body) throws RESTError;

  @GET
  @Path("{collection}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] exportResource(@PathParam("collection") String collection) throws RESTError;
}
