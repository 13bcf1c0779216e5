/*
 * JAX-RS body provider for the pipeline document media type. Reading accepts either a single JSON
 * object or a JSON array and always yields a list, timing deserialization with a metrics timer.
 * Writing serializes the whole list with the injected mapper. isWriteable admits only Collection
 * types whose first type argument is a class that PipelineDocument can be assigned to, sent under
 * a compatible media type.
 */
package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

@Provider
@Consumes(ExtraMediaTypes.PIPELINE_DOCUMENT)
@Produces(ExtraMediaTypes.PIPELINE_DOCUMENT)
public class PipelineDocumentMessageBodyProvider extends AbstractPipelineDocumentMessageBodyReader
    implements MessageBodyWriter<List<PipelineDocument>> {

  private final ObjectMapper mapper;
  private final Timer pipelineDocTimer;

  @Inject
  public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
    this.mapper = mapper;
    // The timer is named after the runtime class plus "deser.pipeline", so a subclass reports
    // under its own name.
    pipelineDocTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.pipeline"));
  }

  // Accepts media types compatible with the pipeline document type.
  @Override
  public boolean isMediaTypeCompatible(final MediaType mediaType) {
    return mediaType.isCompatible(ExtraMediaTypes.PIPELINE_DOCUMENT_TYPE);
  }

  @Override
  public List<PipelineDocument> readFrom(
      final Class<List<PipelineDocument>> type,
      final Type genericType,
      final Annotation[] annotations,
      final MediaType mediaType,
      final MultivaluedMap<String, String> httpHeaders,
      final InputStream entityStream)
      throws IOException, WebApplicationException {

    final JsonParser jsonParser = mapper.getJsonFactory().createJsonParser(entityStream);
    Iterator<PipelineDocument> docIterator;

    // The first token decides the shape: '[' means a list of documents, '{' means one document,
    // and anything else is rejected.
    final JsonToken firstToken = jsonParser.nextToken();
    if (firstToken.equals(JsonToken.START_ARRAY)) {
      final Timer.Context tc = pipelineDocTimer.time();
      try {
        // The returned iterator reads documents as it is advanced, so most of the array is parsed
        // when Lists.newArrayList drains it, after this timed block ends.
        docIterator = jsonParser.readValuesAs(PipelineDocument.class);
      } finally {
        tc.stop();
      }
    } else if (firstToken.equals(JsonToken.START_OBJECT)) {
      final Timer.Context tc = pipelineDocTimer.time();
      try {
        // The single object is parsed fully inside the timer, then wrapped so both branches feed
        // the same list-building step.
        docIterator = Iterators.singletonIterator(jsonParser.readValueAs(PipelineDocument.class));
      } finally {
        tc.stop();
      }
    } else {
      throw new IOException("Expected JSON document or array of JSON document");
    }

    // Drains the iterator into a plain list; a '{' body gives a list of exactly one element.
    return Lists.newArrayList(docIterator);
  }

  public boolean isWriteable(
      final Class<?> type,
      final Type genericType,
      final Annotation[] annotations,
      final MediaType mediaType) {
    // For List<PipelineDocument>, the raw type is a Collection and the argument is
    // PipelineDocument, so this passes; a raw List is not a ParameterizedType and returns false.
    if (Collection.class.isAssignableFrom(type) && genericType instanceof ParameterizedType) {
      // Only the first type argument is checked; a wildcard or type variable is not a Class, so it
      // falls through to false.
      final Type actualType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
      if (actualType instanceof Class<?>) {
        // Assignability runs from the argument to PipelineDocument, so List<Object> also
        // qualifies.
        return isMediaTypeCompatible(mediaType)
            && ((Class<?>) actualType).isAssignableFrom(PipelineDocument.class);
      }
    }
    return false;
  }

  @Override
  public long getSize(
      final List<PipelineDocument> pipelineDocuments,
      final Class<?> type,
      final Type genericType,
      final Annotation[] annotations,
      final MediaType mediaType) {
    // size is not known in advance
    return -1;
  }

  @Override
  public void writeTo(
      final List<PipelineDocument> pipelineDocuments,
      final Class<?> type,
      final Type genericType,
      final Annotation[] annotations,
      final MediaType mediaType,
      final MultivaluedMap<String, Object> httpHeaders,
      final OutputStream entityStream)
      throws IOException, WebApplicationException {

    // The list is written as one JSON array, which readFrom accepts back through its '[' branch.
    mapper.writeValue(entityStream, pipelineDocuments);
  }
}
