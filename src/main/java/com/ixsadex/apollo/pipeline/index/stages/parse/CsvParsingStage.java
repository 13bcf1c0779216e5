/*
 * Parses CSV bytes with the univocity parser and writes one document per non-blank row, with ids
 * parentId#0, parentId#1 and so on. Separators and quoting come from the config, and escape
 * sequences in the line separator and delimiter are unescaped Java-style. Field names come from
 * the configured header list, else from the parsed header row, else generated as field_i. The row
 * processor captures the parsing context so parsed headers can be read once the first row is in.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.processor.AbstractRowProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;

@Stage
public class CsvParsingStage
    extends AbstractParsingStage<CsvParsingConfig>
    implements ParsingStage<CsvParsingConfig>
{

  @Override
  public Class<CsvParsingConfig> getStageConfigClass() {
    return CsvParsingConfig.class;
  }

  @Override
  public void parse(final InputStream entityStream, final Optional<String> entityId,
                    final Map<String, String> entityMetadata, final Optional<PipelineDocument> originalDocument,
                    final PipelineContext context, final CsvParsingConfig stageConfig,
                    final PipelineCollector<PipelineDocument> collector, final StageCallback<PipelineDocument> callback)
    throws IOException
  {
    final CsvParserSettings settings = new CsvParserSettings();
    final ParsingContextRowProcessor rowProcessor = new ParsingContextRowProcessor();
    settings.setRowProcessor(rowProcessor);

    // PARSE and IGNORE both let the parser consume the first row as headers, so it never becomes a
    // document; DYNAMIC keeps it as data. IGNORE then ignores those names.
    switch (stageConfig.getHeadersHandling()) {
      case PARSE:
      case IGNORE:
        settings.setHeaderExtractionEnabled(true);
        break;
      case DYNAMIC:
        settings.setHeaderExtractionEnabled(false);
        break;
    }

    // A configured "\r\n" written as backslash escapes becomes the two characters CR LF; "\t"
    // becomes a tab.
    final String lineSeparator = StringEscapeUtils.unescapeJava(stageConfig.getLineSeparator());
    settings.getFormat().setLineSeparator(lineSeparator);
    if (lineSeparator.length() == 1) {
    }

    final String unescapedDelimiter = StringEscapeUtils.unescapeJava(stageConfig.getDelimiter());
    // Only the first character of the delimiter, quote, quote escape and comment strings is used,
    // so each must be non-empty; "||" gives '|'.
    settings.getFormat().setDelimiter(unescapedDelimiter.charAt(0));
    settings.getFormat().setQuote(stageConfig.getQuote().charAt(0));
    settings.getFormat().setQuoteEscape(stageConfig.getQuoteEscape().charAt(0));
    settings.getFormat().setComment(stageConfig.getComment().charAt(0));
    settings.setNullValue(stageConfig.getNullValue());
    settings.setEmptyValue(stageConfig.getEmptyValue());
    settings.setSkipEmptyLines(stageConfig.isSkipEmptyLines());
    settings.setIgnoreLeadingWhitespaces(stageConfig.isIgnoreLeadingWhitespaces());
    settings.setIgnoreTrailingWhitespaces(stageConfig.isIgnoreTrailingWhitespaces());

    CsvParser parser = new CsvParser(settings);
    parser.beginParsing(new InputStreamReader(entityStream, StandardCharsets.UTF_8));

    String[] row = null;
    HeaderMaker headerMaker = null;
    // The random UUID is built on every call but used only when the entity has no id; then it
    // names all rows of this call.
    final String parentId = entityId.or(UUID.randomUUID().toString());
    int recordNum = 0;
    for (;;) {
      row = parser.parseNext();

      // Skip rows that contain only whitespace
      while (row != null && row.length == 1 && (row[0] == null || row[0].trim().length() == 0))
        row = parser.parseNext();

      // end of stream?
      if (row == null) {
        // Reached on end of input, including input that is blank or only a header row.
        parser.stopParsing();
        return;
      }

      // Build the headers if necessary
      if (headerMaker == null) {
        // Headers are built lazily on the first data row, because parsed headers exist only after
        // parsing has begun. Configured headers win over every handling mode.
        if (stageConfig.getHeaders().size() > 0) {
          headerMaker = new HeaderMaker(stageConfig.getHeaders().toArray(new String[0]));
        } else {
          switch (stageConfig.getHeadersHandling()) {
            case PARSE:
              headerMaker = new HeaderMaker(rowProcessor.getContext().headers());
              break;
            case IGNORE:
            case DYNAMIC:
              headerMaker = new HeaderMaker();
              break;
          }
        }
      }

      if (row != null) {
        // Build the pipeline document
        final PipelineDocument doc = new PipelineDocument(parentId+'#'+recordNum);
        // The parent's id is set to parentId so the inherited parentId_s matches the child id
        // prefix: a parent without an id gets UUID u, rows become u#0 and u#1, and both carry
        // parentId_s u.
        if (originalDocument.isPresent()) {
          originalDocument.get().setId(parentId);
          addInheritedFields(stageConfig, originalDocument.get(), doc);
        }

        // Build fields
        for(int i=0; i<row.length; i++)
          doc.addField(headerMaker.getHeader(i), row[i]);

        collector.write(doc);
        // Counts only written rows, so skipped blank rows leave no gaps in the ids.
        recordNum++;
      }
    }
  }

  /**
   * Gives the name for column idx: the header at that position, or "field_" plus idx beyond the
   * header list. Headers [a, b] on a three-value row give a, b, field_2. The no-argument
   * constructor makes an empty array, so every column is generated.
   */
  static class HeaderMaker {
    private final String[] headers;

    public HeaderMaker(final String... headers) {
      this.headers = headers;
    }

    public String getHeader(int idx) {
      return headers == null || idx > headers.length - 1 ? "field_"+idx : headers[idx];
    }
  }

  /**
   * Keeps the context passed at the start of parsing so the header row it extracted can be read
   * later.
   */
  static class ParsingContextRowProcessor extends AbstractRowProcessor {
    private ParsingContext context;

    public void processStarted(ParsingContext context) {
      this.context = context;
    }

    public ParsingContext getContext() {
      return this.context;
    }
  }
}
