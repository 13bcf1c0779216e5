/*
 * Exposes blob storage over HTTP: listing manifests, reading one manifest, streaming blob content,
 * creating a blob from a raw body (POST), storing under a given id (PUT), multipart form upload,
 * and deletion. Every handler delegates to the injected BlobStore and turns its results into REST
 * errors: IOException becomes 500, an absent blob on read becomes 404, and BlobTooLargeException
 * becomes 413 quoting the configured maximum. The three upload paths first settle a content length
 * through checkContentLength, which also rejects sizes over blobConfig.maxSize. Each then passes
 * the numeric If-Match value to the store.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.audit.Audit;
import com.ixsadex.apollo.blob.BlobConfiguration;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.response.RawResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@ServiceName("blobs")
@Path("/blobs")
public class BlobResource extends AbstractResource implements BlobClientResource {
  private final BlobStore blobStore;
  private final BlobConfiguration blobConfig;

  /**
   * Injected servlet response that getBlob writes Content-Type and ETag headers onto directly,
   * alongside the returned RawResponse.
   */
  @Context
  private HttpServletResponse proxiedResponse;

  @Inject
  public BlobResource(BlobStore blobStore,
                      BlobConfiguration blobConfig,
                      ServiceInstanceFactory serviceInstanceFactory) throws Exception {
    // The service instance factory goes only to AbstractResource; this class keeps just the store
    // and the size configuration.
    super(serviceInstanceFactory);
    this.blobStore = blobStore;
    this.blobConfig = blobConfig;
  }

  /**
   * Returns every manifest the store lists, as JSON; a store IOException surfaces as a 500 with
   * BlobErrors.IO.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Collection<Blob> listBlobManifests() throws RESTError {
    try {
      return blobStore.listBlobs();
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    }
  }

  /**
   * Returns only the stored metadata for one id, not its content.
   */
  @GET
  @Path("{id}/manifest")
  @Produces(MediaType.APPLICATION_JSON)
  public Blob getBlobManifest(@PathParam("id") String blobId) throws RESTError {
    try {
      Optional<Blob> blob = blobStore.getBlob(blobId);
      // An absent Optional means no blob with this id, reported as 404 NotExist rather than an
      // empty body.
      if (!blob.isPresent())
        throw new RESTError(Response.Status.NOT_FOUND, BlobErrors.NotExist);
      else
        return blob.get();
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    }
  }

  /**
   * Audited call, with both the request and response entity flags switched off on the annotation.
   */
  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @GET
  @Path("{id}")
  @Produces({
      "application/*",
      "text/*"
  })
  public RawResponse getBlob(@PathParam("id") String blobId) throws RESTError {
    Blob blob;
    try {
      Optional<Blob> blobOptional = blobStore.getBlob(blobId);
      if (!blobOptional.isPresent())
        throw new RESTError(Response.Status.NOT_FOUND, BlobErrors.NotExist);
      else
        blob = blobOptional.get();
    } catch (IOException e) {
      throw new RESTError(
        Response.Status.INTERNAL_SERVER_ERROR,
        BlobErrors.IO,
        e
      );
    }

    // The ETag is the blob version as a weak tag; for example, version 3 yields a weak entity tag
    // over the string "3".
    EntityTag entityTag = new EntityTag(Long.toString(blob.getVersion()), true);

    proxiedResponse.setHeader(HttpHeaders.CONTENT_TYPE, blob.getContentType());
    proxiedResponse.setHeader(HttpHeaders.ETAG, entityTag.toString());

    // Streams the blob's opened content with its stored content type; the third argument is passed
    // as absent.
    return RawResponse.create(blob.open(), blob.getContentType(), Optional.absent());
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Blob postBlob(
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
      @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
      @HeaderParam("Content-Length") Long headerContentLength,
      @QueryParam("Content-Length") Long explicitContentLength,
      InputStream is
  ) throws RESTError {
    // Compares the whole Content-Type header to the form-urlencoded type, ignoring case, and
    // answers 406 pointing callers to multipart uploads.
    if (contentType.equalsIgnoreCase(MediaType.APPLICATION_FORM_URLENCODED)) {
      throw new RESTError(
          Response.Status.NOT_ACCEPTABLE,
          BlobErrors.General,
          "Please use multipart/form-data for form uploads"
      );
    }
    // The header length is checked before the query parameter; for example, header absent and
    // query 500 gives 500, while header 300 and query 500 gives 300.
    long contentLength = checkContentLength(headerContentLength, explicitContentLength);
    checkEmptyContent(contentLength);
    // POST never takes an id from the caller; each call stores under a fresh random UUID.
    String blobId = UUID.randomUUID().toString();
    Blob blob = null;
    try {
      // orNull turns an absent store result into null, which the check below reports as a 500.
      blob = blobStore.putBlob(blobId, ifMatch.toLong(), contentType, is).orNull();
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    } catch (BlobStore.BlobTooLargeException e) {
      // The store can still reject the stream as too large after the declared length passed
      // checkContentLength; that case is reported with the same 413 message.
      throw new RESTError(
          StatusHelper.REQUEST_ENTITY_TOO_LARGE,
          BlobErrors.TooLarge,
          "Blob is too large, max size is " + blobConfig.maxSize.get()
      );
    }
    if (blob == null) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          new RuntimeException("Error putting the blob.")
      );
    }

    return blob;
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @PUT
  @Path("{id}")
  @Consumes(MediaType.WILDCARD)
  @Produces(MediaType.APPLICATION_JSON)
  public Blob putBlob(
      @PathParam("id") String blobId,
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
      @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
      @HeaderParam("Content-Length") Long headerContentLength,
      @QueryParam("Content-Length") Long explicitContentLength,
      InputStream is
  ) throws RESTError {
    if (contentType.equalsIgnoreCase(MediaType.APPLICATION_FORM_URLENCODED)) {
      throw new RESTError(
          Response.Status.NOT_ACCEPTABLE,
          BlobErrors.General,
          "Please use multipart/form-data for form uploads"
      );
    }
    long contentLength = checkContentLength(headerContentLength, explicitContentLength);
    checkEmptyContent(contentLength);
    Blob blob = null;
    try {
      // Unlike POST, the caller-supplied path id is the storage key, so this call writes to that
      // id.
      blob = blobStore.putBlob(blobId, ifMatch.toLong(), contentType, is).orNull();
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    } catch (BlobStore.BlobTooLargeException e) {
      throw new RESTError(
          StatusHelper.REQUEST_ENTITY_TOO_LARGE,
          BlobErrors.TooLarge,
          "Blob is too large, max size is " + blobConfig.maxSize.get()
      );
    }
    if (blob == null) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          new RuntimeException("Error putting the blob.")
      );
    }

    return blob;
  }

  /**
   * Rejects a length of zero or below with 400 NoContent.
   */
  private void checkEmptyContent(Long contentLength) throws RESTError {
    if (contentLength <= 0)
      throw new RESTError(
          Response.Status.BAD_REQUEST,
          BlobErrors.NoContent,
          "Content is required"
      );
  }

  @Audit(enabled = true, inputEntity = false, outputEntity = false)
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  @Produces(MediaType.APPLICATION_JSON)
  public Blob formUploadBlob(
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch,
      @HeaderParam("Content-Length") Long headerContentLength,
      @QueryParam("Content-Length") Long explicitContentLength,
      @FormDataParam("file") InputStream is,
      @FormDataParam("file") FormDataContentDisposition fileDetail,
      @FormDataParam("file") FormDataBodyPart bodyPart
  ) throws RESTError {
    // The stream is null when the multipart request has no part named "file", so this 400 comes
    // before fileDetail is read.
    if (is == null) {
      throw new RESTError(
          Response.Status.BAD_REQUEST,
          BlobErrors.General,
          "Missing multipart/form-data body part named 'file'"
      );
    }
    // Here the part's declared size is tried first, then the query parameter, then the header. The
    // returned length is not kept; the call runs only for its 411 and 413 checks.
    checkContentLength(fileDetail.getSize(), explicitContentLength, headerContentLength);
    Blob blob = null;
    try {
      // The blob id is the uploaded file name from the Content-Disposition, and the stored content
      // type is the part's own media type rather than the request header.
      blob = blobStore.putBlob(fileDetail.getFileName(), ifMatch.toLong(), bodyPart.getMediaType().toString(), is).orNull();
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    } catch (BlobStore.BlobTooLargeException e) {
      throw new RESTError(
          StatusHelper.REQUEST_ENTITY_TOO_LARGE,
          BlobErrors.TooLarge,
          "Blob is too large, max size is " + blobConfig.maxSize.get()
      );
    }
    if (blob == null) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          new RuntimeException("Error putting the blob.")
      );
    }

    return blob;
  }

  @DELETE
  @Path("{id}")
  public void deleteFile(
      @PathParam("id") String blobId,
      @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"0\"") IfMatchHeader ifMatch
  ) throws RESTError {
    try {
      // Deletion passes the If-Match number to the store; only IOException is mapped here, to a
      // 500.
      blobStore.deleteBlob(blobId, ifMatch.toLong());
    } catch (IOException e) {
      throw new RESTError(
          Response.Status.INTERNAL_SERVER_ERROR,
          BlobErrors.IO,
          e
      );
    }
  }

  /**
   * Scans the candidates in the order given and takes the first that is non-null and positive,
   * skipping nulls, zeros and negatives. If none qualifies, it throws 411. For example, (null, 0,
   * 2048) picks 2048, and with maxSize 1024 that length then fails with 413.
   */
  protected Long checkContentLength(Long ...contentLengths) throws RESTError {
    Long contentLength = null;
    for (Long length : contentLengths) {
      if (length != null && length > 0) {
        contentLength = length;
        break;
      }
    }

    if (contentLength == null)
      throw new RESTError(StatusHelper.LENGTH_REQUIRED, BlobErrors.General, "Content-Length header or query param is required");

    // A length equal to maxSize passes; only strictly larger values are rejected.
    if (contentLength > blobConfig.maxSize.get())
      throw new RESTError(StatusHelper.REQUEST_ENTITY_TOO_LARGE,
          BlobErrors.TooLarge,
          "Blob is too large, max size is " + blobConfig.maxSize.get()
      );

    return contentLength;
  }
}
