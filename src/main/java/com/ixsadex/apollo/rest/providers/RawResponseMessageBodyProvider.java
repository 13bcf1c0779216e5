package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a {@link RawResponse}'s bytes under its own content type, and reads an answer of any
 * media type into one where a RawResponse or {@link WriteableResponse} is expected (the JSON and
 * XML providers take precedence for their media types).
 */
@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class RawResponseMessageBodyProvider implements MessageBodyWriter<RawResponse>, MessageBodyReader<RawResponse> {

  public RawResponseMessageBodyProvider() {
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return RawResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(RawResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(RawResponse response, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException, WebApplicationException {
    if (response.getMediaType() != null) {
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, response.getMediaType());
    }
    response.write(entityStream);
  }

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return WriteableResponse.class.isAssignableFrom(type) && type.isAssignableFrom(RawResponse.class);
  }

  /**
   * Reads the whole body, so the result stays readable after the HTTP response is closed.
   */
  @Override
  public RawResponse readFrom(Class<RawResponse> type, Type genericType, Annotation[] annotations,
                              MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
      throws IOException, WebApplicationException {
    InputStream body = new ByteArrayInputStream(ByteStreams.toByteArray(entityStream));
    return RawResponse.create(body, mediaType == null ? null : mediaType.toString(), Optional.<Charset>absent());
  }
}
