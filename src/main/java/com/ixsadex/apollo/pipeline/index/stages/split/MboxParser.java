/*
 * Splits an mbox stream into messages line by line. A line starting with "From " closes the
 * message being collected and starts a new one, other lines are appended, and the last message is
 * emitted at the end of the stream. Each message goes to the embedded extractor from the
 * ParseContext, or to a ParsingEmbeddedDocumentExtractor when none is set. The XHTML handler wraps
 * whatever the extractor writes.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Reads an mbox file and hands each message, as it is (message/rfc822, without its "From "
 * separator line), to the context's embedded document extractor, named "message-1",
 * "message-2", ...
 */
public class MboxParser extends AbstractParser {

  private static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.application("mbox"));

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return SUPPORTED_TYPES;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata, ParseContext context)
      throws IOException, SAXException, TikaException {
    // The default extractor is used only when the context holds none.
    EmbeddedDocumentExtractor extractor =
        context.get(EmbeddedDocumentExtractor.class, new ParsingEmbeddedDocumentExtractor(context));
    XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata);
    xhtml.startDocument();
    // ISO-8859-1 maps each byte to one char and back, so messages keep their bytes
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
    // Stays null until the first separator, so lines before any "From " line are dropped.
    StringBuilder message = null;
    int count = 0;
    for (String line; (line = reader.readLine()) != null; ) {
      if (line.startsWith("From ")) {
        if (message != null) {
          // Messages are numbered from 1 in the order they are emitted.
          emit(message, ++count, extractor, xhtml);
        }
        message = new StringBuilder();
      } else if (message != null) {
        // readLine strips line ends, so each line is rejoined with '\n', and CRLF endings come out
        // as LF.
        message.append(line).append('\n');
      }
    }
    if (message != null) {
      emit(message, ++count, extractor, xhtml);
    }
    xhtml.endDocument();
  }

  private void emit(StringBuilder message, int number, EmbeddedDocumentExtractor extractor, ContentHandler handler)
      throws IOException, SAXException {
    Metadata metadata = new Metadata();
    metadata.set(Metadata.RESOURCE_NAME_KEY, "message-" + number);
    metadata.set(Metadata.CONTENT_TYPE, "message/rfc822");
    // The bytes are built only for messages the extractor wants.
    if (extractor.shouldParseEmbedded(metadata)) {
      // Re-encoding with ISO-8859-1 restores the bytes that were read, apart from line endings.
      byte[] bytes = message.toString().getBytes(StandardCharsets.ISO_8859_1);
      extractor.parseEmbedded(new ByteArrayInputStream(bytes), handler, metadata, true);
    }
  }
}
