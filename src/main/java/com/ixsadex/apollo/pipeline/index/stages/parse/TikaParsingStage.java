/*
 * parse reads the whole entity into memory and sends CSV content to CsvParsingStage. Otherwise it
 * starts from the original document, gives it the entity id or a random UUID, and calls
 * parseDocument. parseDocument appends documents to a list that is written to the collector only
 * after all parsing is done. It runs the shared AutoDetectParser with an embedded extractor:
 * InlineEmbedded or SeparateEmbedded. SeparateEmbedded calls parseDocument again for each child,
 * so nested documents join the same list depth first, after their parent. A document gets its
 * metadata, body and links only after Tika returns, so its children are fully built before its own
 * fields are filled.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.Link;
import org.apache.tika.sax.LinkContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.codehaus.jackson.map.ObjectMapper;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Parses rich documents (PDF, HTML, Office, archives, mail, ...) with Apache Tika. A document comes
 * out with its text in "body" (XHTML with returnXml; the original markup of HTML and XML with
 * keepOriginalStructure), a field for each Tika metadata value (e.g. "Content-Type", "dc:title"),
 * the links found in "links", and with addOriginalContent its bytes in the content field. The
 * parsed document keeps the fields of the document it came from. Documents embedded in it (archive
 * entries, attachments) come out as documents of their own, with id "parentId#name" and
 * "parentId_s", unless flattenCompound puts their text into the parent's. CSV content (by name,
 * e.g. "x.csv") is parsed with csvConfig, one document a row, when csvParsing is on.
 */
@Stage
public class TikaParsingStage extends AbstractParsingStage<TikaParsingConfig> implements ParsingStage<TikaParsingConfig> {

  public static final String BODY_FIELD = "body";
  public static final String LINKS_FIELD = "links";
  public static final String PARENT_ID_FIELD = "parentId_s";
  public static final String PARSE_ERROR_FIELD = "parse_error";

  private static final Pattern LINK = Pattern.compile("\\b(?:https?|ftp)://[^\\s\"'<>()\\[\\]{}]+");

  /**
   * One parser serves every call. It is also set as the Parser in each ParseContext, so embedded
   * documents are parsed with it too.
   */
  private final AutoDetectParser parser = new AutoDetectParser();
  private final CsvParsingStage csvStage;
  private final CsvParsingConfig defaultCsvConfig;

  @Inject
  public TikaParsingStage(CsvParsingStage csvStage, ObjectMapper mapper) throws Exception {
    this.csvStage = csvStage;
    // Built once from the CsvParsingConfig schema defaults and used whenever csvConfig is null.
    this.defaultCsvConfig = new SchemaValidator(mapper).newDefaultStageConfig(CsvParsingConfig.class);
  }

  @Override
  public Class<TikaParsingConfig> getStageConfigClass() {
    return TikaParsingConfig.class;
  }

  @Override
  public void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
                    Optional<PipelineDocument> originalDocument, PipelineContext context, TikaParsingConfig config,
                    PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback)
      throws IOException {
    // The whole entity is held in memory because the bytes are used several times: for detection,
    // for parsing, and optionally for the raw markup and the content field.
    byte[] bytes = IOUtils.toByteArray(entityStream);
    // Without an entity id, a random UUID becomes the id and no resource name is set, so detection
    // gets no file name to go by.
    String id = entityId.isPresent() ? entityId.get() : UUID.randomUUID().toString();
    Metadata metadata = new Metadata();
    if (entityId.isPresent()) {
      metadata.set(Metadata.RESOURCE_NAME_KEY, id);
    }

    // The CSV check runs Tika's detector on the bytes and the resource name. On a match the CSV
    // stage writes its own documents, and nothing below runs.
    if (config.csvParsing && isCsv(bytes, metadata)) {
      csvStage.parse(new ByteArrayInputStream(bytes), Optional.of(id), entityMetadata, originalDocument, context,
                     config.csvConfig != null ? config.csvConfig : defaultCsvConfig, collector, callback);
      return;
    }

    // Starts from the original document's fields when there is one, so the parsed document keeps
    // them.
    PipelineDocument document = originalDocument.isPresent()
                                ? new PipelineDocument(originalDocument.get()) : new PipelineDocument();
    document.setId(id);
    // Clears earlier content so that only the bytes set at the end of parseDocument, if any, are
    // in that field.
    document.removeFields(config.contentField);
    // Holds the parsed document and its separate embedded documents. Because they are written only
    // after parsing ends, a parse that throws writes none of them.
    List<PipelineDocument> out = new ArrayList<>();
    parseDocument(bytes, metadata, document, config, out, context, callback);
    for (PipelineDocument doc : out) {
      collector.write(doc);
    }
  }

  private boolean isCsv(byte[] bytes, Metadata metadata) throws IOException {
    MediaType type = parser.getDetector().detect(TikaInputStream.get(bytes), metadata);
    // Compares only the base type, so parameters such as a charset do not affect the result.
    return type != null && type.getBaseType().toString().equals("text/csv");
  }

  /**
   * Parses the bytes into the document and adds it to out, followed by the documents embedded in
   * it (unless flattenCompound).
   */
  private void parseDocument(byte[] bytes, Metadata metadata, PipelineDocument document, TikaParsingConfig config,
                             List<PipelineDocument> out, PipelineContext context,
                             StageCallback<PipelineDocument> callback) throws IOException {
    // Added before parsing so that the parent comes before the embedded documents SeparateEmbedded
    // appends during the parse.
    out.add(document);
    // A BodyContentHandler limit of -1 means no write limit, so long texts are not cut off.
    ContentHandler body = config.returnXml ? new ToXMLContentHandler() : new BodyContentHandler(-1);
    LinkContentHandler links = new LinkContentHandler();
    // The tee sends the same SAX events to both handlers, so text and links come from one parse.
    ContentHandler handler = config.extractHtmlLinks ? new TeeContentHandler(body, links) : body;
    ParseContext parseContext = new ParseContext();
    parseContext.set(Parser.class, parser);
    // This choice decides where embedded content goes: into this document's body, or into new
    // documents in out.
    parseContext.set(EmbeddedDocumentExtractor.class, config.flattenCompound
        ? new InlineEmbedded(parseContext, config)
        : new SeparateEmbedded(document.getId(), config, out, context, callback));
    try (InputStream in = TikaInputStream.get(bytes)) {
      parser.parse(in, handler, metadata, parseContext);
    } catch (TikaException | SAXException e) {
      // With addFailedDocs the document stays in out with whatever was parsed, plus the error, and
      // still gets its metadata and body below.
      if (!config.addFailedDocs) {
        throw new IOException("Could not parse " + document.getId(), e);
      }
      document.addField(PARSE_ERROR_FIELD, e.toString());
      callback.report(document, "parse.failed", this, context, config);
    }

    // Each value of a multi-valued metadata name becomes a separate value of the field with that
    // name.
    for (String name : metadata.names()) {
      for (String value : metadata.getValues(name)) {
        document.addField(name, value);
      }
    }
    String text = body.toString();
    // For HTML and XML the raw bytes replace the extracted text. They are decoded with the charset
    // Tika reported, or with UTF-8 when that charset is missing or unsupported.
    if (config.keepOriginalStructure && isMarkup(metadata.get(Metadata.CONTENT_TYPE))) {
      String encoding = metadata.get(Metadata.CONTENT_ENCODING);
      text = new String(bytes, encoding != null && Charset.isSupported(encoding)
                               ? Charset.forName(encoding) : StandardCharsets.UTF_8);
    }
    document.addField(BODY_FIELD, text);

    // Keeps first-seen order and drops a link found by both methods.
    Set<String> found = new LinkedHashSet<>();
    if (config.extractHtmlLinks) {
      for (Link link : links.getLinks()) {
        found.add(link.getUri());
      }
    }
    if (config.extractOtherLinks) {
      for (PipelineField field : document.getFlattenedFields()) {
        if (field.getValue() instanceof String) {
          Matcher matcher = LINK.matcher((String) field.getValue());
          while (matcher.find()) {
            found.add(matcher.group());
          }
        }
      }
    }
    // Links are added only after the scan, so the scan never reads links found in this call.
    for (String link : found) {
      document.addField(LINKS_FIELD, link);
    }
    if (config.addOriginalContent) {
      document.setField(config.contentField, bytes);
    }
  }

  private static boolean isMarkup(String contentType) {
    if (contentType == null) {
      return false;
    }
    String type = MediaType.parse(contentType).getBaseType().toString();
    // Example: "application/xhtml+xml; charset=UTF-8" has the base type application/xhtml+xml,
    // which ends in +xml, so it counts as markup.
    return type.equals("text/html") || type.equals("text/xml") || type.endsWith("/xml") || type.endsWith("+xml");
  }

  private boolean isImage(Metadata metadata) {
    try {
      String contentType = metadata.get(Metadata.CONTENT_TYPE);
      // Uses the reported content type. Without one, the detector judges from the metadata alone,
      // since it is given no stream.
      MediaType type = contentType != null ? MediaType.parse(contentType) : parser.getDetector().detect(null, metadata);
      return type != null && type.getType().equals("image");
    } catch (IOException e) {
      // A detection failure counts as not an image, so the embedded document is still parsed.
      return false;
    }
  }

  /**
   * Parses embedded documents into the text of the one they are in (flattenCompound).
   */
  private class InlineEmbedded extends ParsingEmbeddedDocumentExtractor {
    private final TikaParsingConfig config;

    InlineEmbedded(ParseContext context, TikaParsingConfig config) {
      super(context);
      this.config = config;
    }

    @Override
    public boolean shouldParseEmbedded(Metadata metadata) {
      // A skipped image adds nothing to the parent's text.
      return config.includeImages || !isImage(metadata);
    }
  }

  /**
   * Parses each embedded document into a document of its own.
   */
  private class SeparateEmbedded implements EmbeddedDocumentExtractor {
    private final String parentId;
    private final TikaParsingConfig config;
    private final List<PipelineDocument> out;
    private final PipelineContext context;
    private final StageCallback<PipelineDocument> callback;
    /**
     * Counts every embedded document handed to this extractor, named or not. So the third child,
     * if it has no name, becomes "parent#embedded-3".
     */
    private int count = 0;

    SeparateEmbedded(String parentId, TikaParsingConfig config, List<PipelineDocument> out, PipelineContext context,
                     StageCallback<PipelineDocument> callback) {
      this.parentId = parentId;
      this.config = config;
      this.out = out;
      this.context = context;
      this.callback = callback;
    }

    @Override
    public boolean shouldParseEmbedded(Metadata metadata) {
      return config.includeImages || !isImage(metadata);
    }

    @Override
    public void parseEmbedded(InputStream stream, ContentHandler handler, Metadata metadata, boolean outputHtml)
        throws IOException {
      count++;
      String name = metadata.get(Metadata.RESOURCE_NAME_KEY);
      // The child starts empty and does not inherit the parent's copied fields.
      PipelineDocument child = new PipelineDocument(parentId + "#" + (name != null ? name : "embedded-" + count));
      child.addField(PARENT_ID_FIELD, parentId);
      // Passing the child as the parent of its own embedded documents gives nested ids. For
      // example, with top id "a.zip", an entry "b.zip" holding "c.txt" yields "a.zip#b.zip#c.txt",
      // whose parentId_s is "a.zip#b.zip".
      parseDocument(IOUtils.toByteArray(stream), metadata, child, config, out, context, callback);
    }
  }
}
