package com.ixsadex.apollo.solr.response;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.core.MediaType;

/**
 * An answer (typically Solr's) that a query pipeline passes back to its caller as it is. The
 * providers in com.ixsadex.apollo.rest.providers write and read the implementations.
 */
public interface WriteableResponse {

  /**
   * The media type of what {@link #write} produces, or null if it is not known.
   */
  MediaType getMediaType();

  /**
   * None of the implementations here closes out.
   */
  void write(OutputStream out) throws IOException;
}
