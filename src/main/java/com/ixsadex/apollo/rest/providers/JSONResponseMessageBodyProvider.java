package com.ixsadex.apollo.rest.providers;

import com.google.common.io.CharStreams;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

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
 * Writes a {@link JSONResponse} as it is, and reads JSON answers into one where a
 * JSONResponse or {@link WriteableResponse} is expected. It writes for any negotiated media type
 * (so no generic JSON writer takes the response over) and sets the content type to JSON.
 */
@Provider
@Consumes({MediaType.APPLICATION_JSON, "text/json"})
@Produces(MediaType.WILDCARD)
public class JSONResponseMessageBodyProvider implements MessageBodyWriter<JSONResponse>, MessageBodyReader<JSONResponse> {

  public JSONResponseMessageBodyProvider() {
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return JSONResponse.class.isAssignableFrom(type);
  }

  @Override
  public long getSize(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(JSONResponse response, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException, WebApplicationException {
    httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, response.getMediaType());
    response.write(entityStream);
  }

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return WriteableResponse.class.isAssignableFrom(type) && type.isAssignableFrom(JSONResponse.class);
  }

  @Override
  public JSONResponse readFrom(Class<JSONResponse> type, Type genericType, Annotation[] annotations,
                               MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
      throws IOException, WebApplicationException {
    String charset = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
    Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    return JSONResponse.create(CharStreams.toString(new InputStreamReader(entityStream, cs)));
  }
}
