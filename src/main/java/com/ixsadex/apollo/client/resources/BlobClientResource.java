/*
 * Declares the JAX-RS client view of the blob store under /blobs: listing and reading blob
 * manifests as JSON, fetching blob content, uploading content as a raw body or a multipart form,
 * and deleting by id. Raw uploads send the body as a stream with its Content-Type, which falls
 * back to application/octet-stream when the header is absent. Every write takes an If-Match header
 * that defaults to the quoted value "0".
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.solr.response.RawResponse;

import java.io.InputStream;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/blobs")
@ServiceName("blobs")
public interface BlobClientResource {
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  Collection<Blob> listBlobManifests() throws RESTError;

  /**
   * The manifest lives at {id}/manifest, one segment deeper than getBlob's {id}, so the manifest
   * and the content can both be read with GET without clashing.
   */
  @GET
  @Path("{id}/manifest")
  @Produces(MediaType.APPLICATION_JSON)
  Blob getBlobManifest(@PathParam("id") String id) throws RESTError;

  @GET
  @Path("{id}")
  @Produces({"application/*", "text/*"})
  RawResponse getBlob(@PathParam("id") String id) throws RESTError;

  /**
   * Content-Length may arrive as a header, as a query parameter, or not at all; both are boxed
   * Longs with no default, so a missing one is null.
   */
  @POST
  @Consumes({"*/*"})
  @Produces(MediaType.APPLICATION_JSON)
  Blob postBlob(@HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
                @HeaderParam("Content-Length") Long headerContentLength,
                @QueryParam("Content-Length") Long queryContentLength,
                InputStream entity) throws RESTError;

  @PUT
  @Path("{id}")
  @Consumes({"*/*"})
  @Produces(MediaType.APPLICATION_JSON)
  Blob putBlob(@PathParam("id") String id,
               @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
               @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
               @HeaderParam("Content-Length") Long headerContentLength,
               @QueryParam("Content-Length") Long queryContentLength,
               InputStream entity) throws RESTError;

  /**
   * The single form part named file is bound three ways: as its content stream, as its
   * content-disposition, and as the whole body part.
   */
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  Blob formUploadBlob(@HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch,
                      @HeaderParam("Content-Length") Long headerContentLength,
                      @QueryParam("Content-Length") Long queryContentLength,
                      @FormDataParam("file") InputStream file,
                      @FormDataParam("file") FormDataContentDisposition fileDisposition,
                      @FormDataParam("file") FormDataBodyPart fileBodyPart) throws RESTError;

  @DELETE
  @Path("{id}")
  void deleteFile(@PathParam("id") String id, @HeaderParam("If-Match") @DefaultValue("\"0\"") IfMatchHeader ifMatch) throws RESTError;

}
