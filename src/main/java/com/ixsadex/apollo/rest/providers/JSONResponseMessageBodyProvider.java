package com.ixsadex.apollo.rest.providers;

import com.google.common.io.CharStreams;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * Writes a {@link JSONResponse} as it is, and reads JSON answers into one where a
 * JSONResponse or {@link WriteableResponse} is expected. It writes for any negotiated media type
 * (so no generic JSON writer takes the response over) and sets the content type to JSON.
 */
@Provider
@Consumes({MediaType.APPLICATION_JSON, "text/json"})
@Produces(MediaType.WILDCARD)
public class JSONResponseMessageBodyProvider extends WriteableResponseMessageBodyProvider<JSONResponse> {

  public JSONResponseMessageBodyProvider() {
    super(JSONResponse.class);
  }

  @Override
  public JSONResponse readFrom(Class<JSONResponse> type, Type genericType, Annotation[] annotations,
                               MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
      throws IOException, WebApplicationException {
    // The charset parameter of the content type decides the decoding, with UTF-8 when there is
    // none. An unknown charset name makes Charset.forName throw.
    Charset cs = charsetOf(mediaType);
    // The whole body is read into one string before JSONResponse parses it.
    return JSONResponse.create(CharStreams.toString(new InputStreamReader(entityStream, cs)));
  }
}
