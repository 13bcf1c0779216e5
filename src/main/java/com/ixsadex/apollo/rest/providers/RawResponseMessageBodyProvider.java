package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Writes a {@link RawResponse}'s bytes under its own content type, and reads an answer of any
 * media type into one where a RawResponse or {@link WriteableResponse} is expected (the JSON and
 * XML providers take precedence for their media types).
 */
@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class RawResponseMessageBodyProvider extends WriteableResponseMessageBodyProvider<RawResponse> {

  public RawResponseMessageBodyProvider() {
    super(RawResponse.class);
  }

  /**
   * Reads the whole body, so the result stays readable after the HTTP response is closed.
   */
  @Override
  public RawResponse readFrom(Class<RawResponse> type, Type genericType, Annotation[] annotations,
                              MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
      throws IOException, WebApplicationException {
    // Copying the body into memory lets the result outlive the entity stream, but it holds the
    // whole body at once.
    InputStream body = new ByteArrayInputStream(ByteStreams.toByteArray(entityStream));
    // A missing media type is passed on as null. No charset is taken from the media type here,
    // even when it names one.
    return RawResponse.create(body, mediaType == null ? null : mediaType.toString(), Optional.<Charset>absent());
  }
}
