package com.ixsadex.apollo.rest.providers;

import com.google.common.io.CharStreams;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import com.ixsadex.apollo.solr.response.XMLResponse;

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
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Writes an {@link XMLResponse} as it is, and reads XML answers into one where an XMLResponse or
 * {@link WriteableResponse} is expected. It writes for any negotiated media type (so no generic
 * JSON writer takes the response over) and sets the content type to XML.
 */
@Provider
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
@Produces(MediaType.WILDCARD)
public class XMLResponseMessageBodyProvider extends WriteableResponseMessageBodyProvider<XMLResponse> {

  public XMLResponseMessageBodyProvider() {
    super(XMLResponse.class);
  }

  @Override
  public XMLResponse readFrom(Class<XMLResponse> type, Type genericType, Annotation[] annotations,
                              MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
      throws IOException, WebApplicationException {
    // The same charset decodes the body and is handed to XMLResponse.create.
    Charset cs = charsetOf(mediaType);
    try {
      // The whole body is read into a string before parsing.
      return XMLResponse.create(CharStreams.toString(new InputStreamReader(entityStream, cs)), cs);
    } catch (ParserConfigurationException | SAXException e) {
      // Parser failures are wrapped because readFrom may throw only IOException and
      // WebApplicationException.
      throw new IOException("Could not parse XML response", e);
    }
  }
}
