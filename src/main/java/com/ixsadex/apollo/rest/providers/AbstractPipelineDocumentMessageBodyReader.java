/*
 * Base reader that accepts a body only for a target declared as a List of PipelineDocument, in a
 * media type the subclass approves. Subclasses supply that media-type test and the parsing.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyReader;

/**
 * Reads a list of pipeline documents from bodies of the media types a subclass accepts.
 */
public abstract class AbstractPipelineDocumentMessageBodyReader implements MessageBodyReader<List<PipelineDocument>> {

  public abstract boolean isMediaTypeCompatible(MediaType mediaType);

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // A raw List or a List<Object> fails the type-argument check, so only List<PipelineDocument>
    // targets match.
    return List.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
        && ((ParameterizedType) genericType).getActualTypeArguments()[0] == PipelineDocument.class
        && isMediaTypeCompatible(mediaType);
  }
}
