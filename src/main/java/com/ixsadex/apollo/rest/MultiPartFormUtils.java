package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.io.InputStream;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Helpers for multipart/form-data request bodies.
 */
public class MultiPartFormUtils {

  /**
   * Only static helpers; no instances.
   */
  private MultiPartFormUtils() {
  }

  /**
   * Returns the content of the uploaded file: the first part that carries a file name, else the
   * first part. The caller closes the stream.
   *
   * @throws RESTError 400 if the form has no part or the part has no stream
   */
  public static InputStream getInputStream(FormDataMultiPart form) throws RESTError {
    if (form == null || form.getBodyParts().isEmpty()) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The multipart form holds no file");
    }
    // This is the fallback when no part names a file.
    BodyPart part = form.getBodyParts().get(0);
    for (BodyPart candidate : form.getBodyParts()) {
      // A part may have no Content-Disposition, so it is checked before the file name.
      if (candidate.getContentDisposition() != null && candidate.getContentDisposition().getFileName() != null) {
        part = candidate;
        break;
      }
    }
    Object entity = part.getEntity();
    // Jersey may hand the content over either wrapped or as a plain stream. Any other entity type
    // gets a 400.
    if (entity instanceof BodyPartEntity) {
      return ((BodyPartEntity) entity).getInputStream();
    }
    if (entity instanceof InputStream) {
      return (InputStream) entity;
    }
    throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "The multipart form part holds no readable content");
  }
}
