package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Writes one kind of {@link WriteableResponse} as it is, under its own content type (for any
 * negotiated media type, so no generic writer takes it over), and reads answers into one where that
 * kind or a WriteableResponse is expected; subclasses read the body.
 */
public abstract class WriteableResponseMessageBodyProvider<T extends WriteableResponse>
    implements MessageBodyWriter<T>, MessageBodyReader<T> {

  private final Class<T> responseType;

  protected WriteableResponseMessageBodyProvider(Class<T> responseType) {
    this.responseType = responseType;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Accepts any media type because the response carries its own content type, which writeTo
    // sets.
    return responseType.isAssignableFrom(type);
  }

  @Override
  public long getSize(T response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 means the size is unknown in advance.
    return -1;
  }

  @Override
  public void writeTo(T response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    // Must happen before write, since headers can no longer change once the body starts. putSingle
    // replaces the negotiated content type; without a media type the negotiated one stays.
    if (response.getMediaType() != null) {
      httpHeaders.putSingle(HttpHeaders.CONTENT_TYPE, response.getMediaType());
    }
    response.write(entityStream);
  }

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // The requested type must be a WriteableResponse that responseType can be assigned to. So the
    // JSON provider serves both JSONResponse and WriteableResponse, and @Consumes decides among
    // providers.
    return WriteableResponse.class.isAssignableFrom(type) && type.isAssignableFrom(responseType);
  }

  /**
   * The charset a media type names, UTF-8 when it names none.
   */
  protected static Charset charsetOf(MediaType mediaType) {
    // e.g. "text/xml; charset=ISO-8859-1" gives ISO-8859-1, and "text/xml" gives UTF-8. An unknown
    // name throws.
    String charset = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
    return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
  }
}
