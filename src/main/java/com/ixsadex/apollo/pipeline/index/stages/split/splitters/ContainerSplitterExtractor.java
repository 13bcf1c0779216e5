/*
 * Lets a given Tika parser act as a container extractor. isSupported detects the stream's type
 * from its content and the filename and checks it against the parser's supported types. extract
 * runs the parser with a throwaway SAX handler, while an anonymous EmbeddedDocumentExtractor
 * receives each embedded stream. That extractor names the stream, detects its type and passes both
 * with the stream to the EmbeddedResourceHandler. recurseExtractor is not used.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.ContainerExtractor;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a container (named filename) with the given parser and hands each document embedded in it
 * to the handler, with its name (or "filename-N") and its detected type. Embedded documents are
 * handed out once, not searched for further embedded documents.
 */
public class ContainerSplitterExtractor implements ContainerExtractor {

  private final Parser parser;
  private final Detector detector;
  private final String filename;

  public ContainerSplitterExtractor(Parser parser, Detector detector, String filename) {
    this.parser = parser;
    this.detector = detector;
    this.filename = filename;
  }

  @Override
  public boolean isSupported(TikaInputStream input) throws IOException {
    MediaType type = detector.detect(input, containerMetadata());
    // Compares base types, so a detected type with parameters still matches. For example,
    // application/mbox passes when the parser is MboxParser.
    return parser.getSupportedTypes(new ParseContext()).contains(type.getBaseType());
  }

  @Override
  public void extract(TikaInputStream stream, ContainerExtractor recurseExtractor, final EmbeddedResourceHandler handler)
      throws IOException, TikaException {
    ParseContext context = new ParseContext();
    context.set(EmbeddedDocumentExtractor.class, new EmbeddedDocumentExtractor() {
      private int count = 0;

      @Override
      public boolean shouldParseEmbedded(Metadata metadata) {
        // No embedded document is skipped here.
        return true;
      }

      @Override
      public void parseEmbedded(InputStream embedded, ContentHandler ignored, Metadata metadata, boolean outputHtml)
          throws IOException {
        count++;
        String name = metadata.get(Metadata.RESOURCE_NAME_KEY);
        if (name == null) {
          // The count includes named documents. For entries named, unnamed and unnamed in
          // "box.mbox", the unnamed ones become "box.mbox-2" and "box.mbox-3".
          name = filename + "-" + count;
        }
        // One wrapper serves both detection and the handler.
        TikaInputStream input = TikaInputStream.get(embedded);
        handler.handle(name, detector.detect(input, metadata), input);
      }
    });
    try {
      // The DefaultHandler discards the container's own text; only the embedded streams are used.
      parser.parse(stream, new DefaultHandler(), containerMetadata(), context);
    } catch (SAXException e) {
      // SAX errors are wrapped so that extract throws only its declared exception types.
      throw new TikaException("Could not split " + filename, e);
    }
  }

  /**
   * A new Metadata on each call, so values set during detection or parsing are not shared between
   * them.
   */
  private Metadata containerMetadata() {
    Metadata metadata = new Metadata();
    metadata.set(Metadata.RESOURCE_NAME_KEY, filename);
    return metadata;
  }
}
