/*
 * Converts between Solr XML update bodies and lists of pipeline documents, for request and
 * response bodies of the Solr XML media type. Reading streams through the XML with StAX and
 * records each read in a metrics timer. Writing emits one add element holding a doc per document,
 * with the id first and then every field value. The writer repeats the reader's generic-type and
 * media-type test.
 */
package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.ExtraMediaTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Reads and writes pipeline documents as Solr XML update documents:
 * {@code <add><doc><field name="id">1</field><field name="title">...</field></doc></add>}.
 */
@Provider
@Consumes(ExtraMediaTypes.SOLR_XML_DOCUMENT)
@Produces(ExtraMediaTypes.SOLR_XML_DOCUMENT)
public class SolrXMLDocumentEntityProvider extends AbstractPipelineDocumentMessageBodyReader
    implements MessageBodyWriter<List<PipelineDocument>> {

  private final Timer readTimer;

  @Inject
  public SolrXMLDocumentEntityProvider(MetricRegistry metricRegistry) {
    // One timer per provider class, named from the class plus "deser.solr-xml"; only reads are
    // timed.
    readTimer = metricRegistry.timer(MetricRegistry.name(getClass(), "deser.solr-xml"));
  }

  @Override
  public boolean isMediaTypeCompatible(MediaType mediaType) {
    return mediaType.isCompatible(ExtraMediaTypes.SOLR_XML_DOCUMENT_TYPE);
  }

  @Override
  public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> type, Type genericType, Annotation[] annotations,
                                         MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                                         InputStream entityStream) throws IOException {
    List<PipelineDocument> docs = new ArrayList<>();
    try (Timer.Context ignored = readTimer.time()) {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // DTD support and external entities are turned off, so a body cannot make the parser load
      // outside resources or expand declared entities.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader xml = factory.createXMLStreamReader(entityStream);
      PipelineDocument doc = null;
      while (xml.hasNext()) {
        // Only start tags matter, and text, end tags and other events are skipped. Elements other
        // than doc and field, such as the enclosing add, are passed over.
        if (xml.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        // Each doc element starts a new document that the following fields go to. A field before
        // any doc is dropped, since doc is still null.
        if ("doc".equals(xml.getLocalName())) {
          doc = PipelineDocument.newDocument();
          docs.add(doc);
        } else if ("field".equals(xml.getLocalName()) && doc != null) {
          String name = xml.getAttributeValue(null, "name");
          // getElementText reads up to the matching end tag. A repeated name means another
          // addField call; for example, two field elements named "tag" call addField twice for
          // "tag".
          doc.addField(name, xml.getElementText());
        }
      }
    } catch (XMLStreamException e) {
      throw new IOException("Could not read Solr XML documents", e);
    }
    return docs;
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return List.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
        && ((ParameterizedType) genericType).getActualTypeArguments()[0] == PipelineDocument.class
        && isMediaTypeCompatible(mediaType);
  }

  @Override
  public long getSize(List<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // -1 tells JAX-RS the length is unknown in advance.
    return -1;
  }

  @Override
  public void writeTo(List<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations,
                      MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
      throws IOException {
    try {
      // UTF-8 is always used, whatever charset the media type names.
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(entityStream, "UTF-8");
      xml.writeStartElement("add");
      for (PipelineDocument doc : docs) {
        xml.writeStartElement("doc");
        // The id is written first, as a field named "id", only when it is set.
        if (doc.getId() != null) {
          writeField(xml, "id", doc.getId());
        }
        // Each value becomes its own field element, so a field with values [a, b] produces two
        // field elements with the same name.
        for (String name : doc.getAllFieldNames()) {
          for (Object value : doc.getFieldValues(name)) {
            writeField(xml, name, value);
          }
        }
        xml.writeEndElement();
      }
      xml.writeEndElement();
      // Flushes without closing the writer, leaving the entity stream to JAX-RS.
      xml.flush();
    } catch (XMLStreamException e) {
      throw new IOException("Could not write Solr XML documents", e);
    }
  }

  private static void writeField(XMLStreamWriter xml, String name, Object value) throws XMLStreamException {
    xml.writeStartElement("field");
    xml.writeAttribute("name", name);
    // Any value is written as its String.valueOf text, and writeCharacters escapes markup
    // characters such as < and &.
    xml.writeCharacters(String.valueOf(value));
    xml.writeEndElement();
  }
}
