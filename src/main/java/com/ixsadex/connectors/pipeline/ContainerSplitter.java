/*
 * Turns one container document into many pipeline documents. Compressed input is first unwrapped
 * by decompress. CSV and TSV files then become one document per record, while archive, mbox and
 * PST files go to Tika, whose handler writes one document per embedded part. setConfig turns a
 * string-keyed map into the archive size threshold, the column names and the two CSV formats that
 * every later split reads. splitContainer picks the route from the file name suffix and writes to
 * the collector given at construction, while splitArchive and splitCsv instead return iterators
 * that the caller drains. Each produced document is a copy of the container with an id of the form
 * url#suffix.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.NameDetector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.mbox.OutlookPSTParser;
import org.apache.tika.parser.pkg.PackageParser;
import org.apache.tika.parser.txt.CharsetDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides functionality for decompressing, unarchiving and splitting of the container files.
 */
public class ContainerSplitter {
  private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitter.class);

  // configuation parameters
  /** Minimum size of an unknown file type before it is passed to the Archive Splitter. */
  public static final String SPLITTER_ARCHIVE_MIN_SIZE   = "archive_min_size";
  /** Comma-or-space separated list of field names for unnamed (CSV) columns. */
  public static final String SPLITTER_FIELD_NAMES        = "field_names";
  /** Whether to treat the first CSV record as the header. */
  public static final String SPLITTER_HEADER_LINE        = "header_line";
  /** Comment character for the CSV format. */
  public static final String SPLITTER_COMMENT            = "comment";

  /** CSV delimiter character. */
  public static final String CSV_DELIMITER = "csv_delimiter";
  /** CSV parser format. */
  public static final String CSV_FORMAT = "csv_format";

  // supported format names.
  public static final String CSV_DEFAULT_FORMAT = "default";
  public static final String CSV_EXCEL_FORMAT = "excel";
  public static final String CSV_MYSQL_FORMAT = "mysql";
  public static final String CSV_RFC_FORMAT = "rfc";

  /**
   * Shared by the name detector and chooseParser, so a file matched as PST by name is also parsed
   * with the PST parser.
   */
  public static final MediaType PST_MEDIATYPE = MediaType.application("vnd.ms-outlook-pst");

  // Default size (10MB).
  long archiveMinSize = 10485760;

  /**
   * Owned copy of the caller's map; setConfig clears and refills it, so later changes to the
   * caller's map have no effect.
   */
  private Map<String, Object> config;
  /**
   * Column index to configured name; while empty, CSV columns are named from the header line or as
   * field_<index>.
   */
  private Map<Integer, String> fieldNames = Collections.emptyMap();
  private CSVFormat csvFormat = CSVFormat.DEFAULT;
  private CSVFormat tsvFormat = CSVFormat.TDF;


  /**
   * Set only by the three-argument constructor; splitContainerWithTika needs it, and the Tika,
   * CSV-container and forward paths also need the collector.
   */
  private ContainerSplitterHandler handler;
  private PipelineCollector<PipelineDocument> collector;

  public ContainerSplitter() {
    this((Map<String, Object>)null);
  }

  public ContainerSplitter(Map<String, Object> config, PipelineDocument document, PipelineCollector<PipelineDocument> collector) {
    // Must exist before setConfig, which clears and refills it.
    this.config = new HashMap<>();
    this.setConfig(config);

    // The container's id becomes the url prefix of every document the handler writes.
    this.handler = new ContainerSplitterHandler(document.getId(), document, collector);
    this.collector = collector;
  }

  public ContainerSplitter(Map<String, Object> config) {
    this.config = new HashMap<>();
    this.setConfig(config);
  }

  public Map<String, Object> getConfig() {
    return config;
  }

  public void setConfig(Map<String, Object> config) {
    this.config.clear();
    if (config != null) {
      this.config.putAll(config);
    }

    // Both formats restart from their library defaults, so options from an earlier setConfig call
    // do not pile up.
    this.csvFormat = CSVFormat.DEFAULT;
    this.tsvFormat = CSVFormat.TDF;

    if (this.config.containsKey(SPLITTER_ARCHIVE_MIN_SIZE)) {
      String sval = String.valueOf(this.config.get(SPLITTER_ARCHIVE_MIN_SIZE));
      try {
        // For example "20971520" sets 20 MB, "-5" falls back to 10485760, and "abc" throws and is
        // caught below.
        this.archiveMinSize = Long.parseLong(sval);
        if (this.archiveMinSize < 0) {
          this.archiveMinSize = 10485760;
        }
      } catch (Exception e) {
        // The current value is kept, which is the default unless an earlier call changed it.
        LOG.warn("Invalid config " + SPLITTER_ARCHIVE_MIN_SIZE + "=" + sval + ", using " + this.archiveMinSize);
      }
    }

    if (this.config.containsKey(CSV_FORMAT)) {
      String format = String.valueOf(this.config.get(CSV_FORMAT));

      if (CSV_EXCEL_FORMAT.equalsIgnoreCase(format)) {
        this.csvFormat = CSVFormat.EXCEL;
      } else if (CSV_MYSQL_FORMAT.equalsIgnoreCase(format)) {
        this.csvFormat = CSVFormat.MYSQL;
      } else if (CSV_DEFAULT_FORMAT.equalsIgnoreCase(format)) {
        this.csvFormat = CSVFormat.DEFAULT;
      } else if (CSV_RFC_FORMAT.equalsIgnoreCase(format)) {
        this.csvFormat = CSVFormat.RFC4180;
      } else {
        LOG.warn("Invalid config " + CSV_FORMAT + "=" + format + ", using default.");
      }
    }

    // '#' starts a comment unless configured otherwise
    this.csvFormat = this.csvFormat.withCommentStart('#');
    // Set before the comment option below, so a configured comment character replaces '#'.
    this.tsvFormat = this.tsvFormat.withCommentStart('#');

    if (this.config.containsKey(SPLITTER_FIELD_NAMES)) {
      // Splits on runs of whitespace and commas, so "id, name  date" gives {0=id, 1=name, 2=date}.
      String[] names = String.valueOf(this.config.get(SPLITTER_FIELD_NAMES)).split("[\\s,]+");
      if (names.length > 0) {
        this.fieldNames = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
          this.fieldNames.put(i, names[i]);
        }
      } else {
        LOG.warn("Invalid config " + SPLITTER_FIELD_NAMES + "=" + Arrays.toString(names) + ", using default.");
      }
    }

    if (this.config.containsKey(SPLITTER_HEADER_LINE)) {
      boolean headerLine = StringUtils.getBoolean(this.config.get(SPLITTER_HEADER_LINE));
      // When the header line is on, withHeader() makes the parser read the first record as column
      // names instead of returning it as data.
      this.csvFormat = this.csvFormat.withSkipHeaderRecord(!headerLine);
      this.tsvFormat = this.tsvFormat.withSkipHeaderRecord(!headerLine);
      if (headerLine) {
        this.csvFormat = this.csvFormat.withHeader();
        this.tsvFormat = this.tsvFormat.withHeader();
      }
    }

    // Only the CSV format takes the delimiter; the TSV format keeps its tab.
    if (this.config.containsKey(CSV_DELIMITER)) {
      Object value = this.config.get(CSV_DELIMITER);
      if (value != null) {
        String text = String.valueOf(value);
        if (text.length() > 0) {
          char delim = text.charAt(0);
          this.csvFormat = this.csvFormat.withDelimiter(delim);
        }
      }
    }

    // A non-empty value uses its first character for both formats, an empty string turns comments
    // off, and a null value leaves '#' in place.
    if (this.config.containsKey(SPLITTER_COMMENT)) {
      Object value = this.config.get(SPLITTER_COMMENT);
      if (value != null) {
        String text = String.valueOf(value);
        if (text.length() > 0) {
          char cmt = text.charAt(0);
          this.csvFormat = this.csvFormat.withCommentStart(cmt);
          this.tsvFormat = this.tsvFormat.withCommentStart(cmt);
        } else {
          this.csvFormat = this.csvFormat.withCommentStart(null);
          this.tsvFormat = this.tsvFormat.withCommentStart(null);
        }
      }
    }
  }


  /** Return true if the file should be split. */
  public boolean shouldSplit(final String url, final long size) {
    // A negative size stands for unknown and always splits; CSV names split at any size, and other
    // files split only above archiveMinSize bytes.
    return (size < 0 || size > archiveMinSize || isCsv(url));
  }


  /**
   * Split an archive file that can be read as InputStream and return it as list
   * of Documents.
   * */
  public Iterator<PipelineDocument> splitArchive(String url, PipelineDocument container, InputStream is) throws Exception {
    is = new BufferedInputStream(decompress(url, is));
    // The stream is decompressed and buffered first, because archive detection needs a stream that
    // supports mark and reset.
    return new ArchiveIterator(url, is, container);
  }

  /** Decompresses the input stream if it is compressed. */
  public static InputStream decompress(String url, InputStream is) {
    // The 512-byte mark lets the signature bytes read by the factory be given back when the input
    // is not compressed.
    BufferedInputStream bis = new BufferedInputStream(is, 512);
    bis.mark(512);
    InputStream res = null;
    try {
      CompressorStreamFactory factory = new CompressorStreamFactory();
      // The factory picks the compression format from the leading signature and throws
      // CompressorException when none matches.
      res = factory.createCompressorInputStream(bis); // possibly compressed
    } catch (CompressorException e) {
      res = bis; // not compressed
      try {
        // Rewinds to the mark so the plain input is returned from its first byte.
        bis.reset();
      } catch (IOException e1) {
        throw new RuntimeException("Unable to reset the buffer", e1);
      }
    }
    return res;
  }

  public static class ArchiveIterator implements Iterator<PipelineDocument> {
    protected ArchiveEntry entry = null;
    protected String url;
    protected PipelineDocument container;
    protected ArchiveInputStream input = null;

    public ArchiveIterator(String url, InputStream is, PipelineDocument container) throws Exception {
      // The archive format is picked from the stream's signature, and unrecognised input throws
      // here. The first entry is read at once, so hasNext works before any next call.
      this.input = new ArchiveStreamFactory().createArchiveInputStream(is);
      this.entry = this.input.getNextEntry();
      this.url = url;
      this.container = container;
    }

    public boolean hasNext() {
      return entry != null;
    }

    public PipelineDocument next() {
      if (entry == null) {
        throw new RuntimeException("current entry is null");
      }
      String name = entry.getName();
      try {
        // An archive stream reads only the current entry's bytes, so this loads exactly one entry
        // fully into memory.
        byte[] content = IOUtils.toByteArray(input);
        PipelineDocument doc = container != null ? new PipelineDocument(container) : new PipelineDocument();
        // For example url "a.zip" and entry "docs/x.txt" give the id "a.zip#docs/x.txt".
        doc.setId(url + "#" + name);
        doc.setContent(content);
        doc.addField("Content-Length", String.valueOf(content.length), new String[] {"creator", "ContainerSplitter"});
        // The copy would otherwise carry the container's content type rather than the entry's.
        doc.removeFields("Content-Type");
        // Advancing has to wait until the current entry's bytes are read, since moving on skips
        // the rest of that entry.
        entry = this.input.getNextEntry(); // prepare for next
        return doc;
      } catch (IOException e) {
        throw new RuntimeException("IO errors from " + url + ", entry " + name, e);
      }
    }

    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
  }

  public Iterator<PipelineDocument> splitCsv(String url, PipelineDocument container, InputStream is) throws Exception {
    is = decompress(url, is);
    return new CsvIterator(url, container, is, csvFormat, tsvFormat, fieldNames);
  }

  // -----------------------------------------------------------------------------------------
  // CSV splitting
  // -----------------------------------------------------------------------------------------

  public static class CsvIterator implements Iterator<PipelineDocument> {
    protected String url;
    protected PipelineDocument container;
    protected InputStream is;
    protected CSVParser parser;
    protected Iterator<CSVRecord> iterator;
    protected Map<Integer, String> headerNames;
    protected Map<Integer, String> fieldNames;
    protected int docCounter;

    public CsvIterator(String url, PipelineDocument container, InputStream is, CSVFormat csvFormat, CSVFormat tsvFormat, Map<Integer, String> fieldNames) throws IOException {
      this.headerNames = new HashMap<>();
      this.docCounter = 0;

      this.url = url;
      this.container = container;
      this.is = is;

      CSVFormat format;
      String lowerUrl = url.toLowerCase(Locale.US);
      // Any url containing "tsv" anywhere, case-insensitively, is parsed as tab-separated; every
      // other url uses the configured CSV format.
      if (lowerUrl.contains("tsv")) {
        format = tsvFormat;
      } else {
        format = csvFormat;
      }

      this.fieldNames = fieldNames;

      // CharsetDetector guesses the input encoding, with "UTF-8" passed as the declared encoding.
      parser = new CSVParser(new CharsetDetector().getReader(is, "UTF-8"), format);
      iterator = parser.iterator();

      // The header map is only filled when the format has withHeader, which the header_line option
      // sets.
      Map<String, Integer> headerMap = parser.getHeaderMap();
      if (headerMap != null) {
        for (Map.Entry<String, Integer> e : headerMap.entrySet()) {
          // Inverted to index to name so that next can look names up by column position.
          headerNames.put(e.getValue(), e.getKey());
        }
      }
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public PipelineDocument next() {
      // Throws NoSuchElementException when no record is left, so callers should check hasNext
      // first.
      CSVRecord record = iterator.next();

      if (record==null) return null;

      PipelineDocument doc = container != null ? new PipelineDocument(container) : new PipelineDocument();
      // The counter starts at 0 and counts returned documents, so ids run url#0, url#1 and so on.
      doc.setId(url + "#" + docCounter);
      ++docCounter;

      for (int i = 0; i < record.size(); ++i) {
        String val = record.get(i);
        if (val != null) {
          String name = null;
          // Configured names come first, then header names, then field_<i>. With names {0=id},
          // header {0=ID, 1=Name} and three columns, the fields are id, Name and field_2.
          if (!fieldNames.isEmpty()) {
            name = fieldNames.get(i);
          }
          if (name == null) {
            name = headerNames.get(i);
          }
          if (name == null) {
            name = "field_" + i;
          }
          doc.addField(name, val, new String[]{"creator", "ContainerSplitter"});
        }
      }
      // save metadata
      if (record.getComment() != null) {
        // Holds the comment lines that came before this record, when comments are enabled.
        doc.addField("_csv_comment", record.getComment(), new String[] {"creator", "ContainerSplitter"});
      }
      doc.addField("_csv_record", String.valueOf(record.getRecordNumber()), new String[] {"creator", "ContentSplitter"});

      return doc;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove");
    }
  }

  //-----------------------------------------------------------

  /*
   * Main method to select which parsing approach to call, based on the file name extension
   */
  public void splitContainer(String url, PipelineDocument container, InputStream is) throws Exception
  {
    // Archive, mbox and PST names are checked first, so ".tar.gz" goes to Tika while ".csv.gz"
    // reaches the CSV branch. Any other name gets no splitting and writes nothing.
    if (isArchive(url) || isMbox(url) || isPST(url)) {
      splitContainerWithTika(url, container, is);
    } else if (isCsv(url)) {
      splitCsvContainer(url, container, is);
    }
  }

  public void splitCsvContainer(String url, PipelineDocument container, InputStream is) throws Exception {
    is = decompress(url, is);
    Iterator<PipelineDocument> iterator = new CsvIterator(url, container, is, csvFormat, tsvFormat, fieldNames);
    while (iterator.hasNext()) {
      // Each record is written to the collector as soon as it is parsed, so a parse error stops
      // the loop after the earlier records have already been written.
      this.collector.write(iterator.next());
    }
  }

  public void splitContainerWithTika(String url, PipelineDocument container, InputStream is) {
    is = decompress(url, is);
    // Takes the part after the last platform file separator; without one, the whole url is used.
    String fileName = url.substring(url.lastIndexOf(File.separator) + 1);

    TikaInputStream stream = TikaInputStream.get(is);

    Detector detector;
    Detector byNameDetector;
    // Magic-byte detection is combined with a name rule that maps ".pst" names to the PST type.
    Detector byMagicDetector = new DefaultDetector();
    Map<Pattern, MediaType> patterns = new HashMap<Pattern, MediaType>();
    patterns.put(Pattern.compile(".*\\.pst"), PST_MEDIATYPE);
    byNameDetector = new NameDetector(patterns);
    detector = new CompositeDetector(byMagicDetector, byNameDetector);

    MediaType type = null;
    try {
      type = detectMediatype(fileName, stream, detector);
    } catch (IOException e) {
      LOG.error("Exception while detecting a media type", e);
    }
    // When detection fails, the whole container is passed on unsplit with its file name added.
    if (type == null) {
      container.addField("filename", fileName, new String[] {"creator", "ContainerSplitter"});
      forward(container, is);
      return;
    }

    Parser parser = chooseParser(type);
    ContainerSplitterExtractor extractor = new ContainerSplitterExtractor(parser, detector, fileName);

    try {
      LOG.info("Beginning extraction of "+url);
      // The handler writes one document per embedded part to the collector while extraction runs.
      extractor.extract(stream, null, handler);
      LOG.info("Completed extraction of "+url);
    } catch (Exception e) {
      // Errors are only logged, so parts written before the failure remain in the collector and
      // the caller sees no exception.
      LOG.info("Exception during the extraction of "+url, e);
    }
  }

    /**
   * Detects the MediaType for a given file with a given input stream.
   */
  private MediaType detectMediatype(String filename, InputStream input, Detector detector) throws IOException {
    Metadata metadata = new Metadata();
    // The resource name is what lets the name-based detector match ".pst".
    metadata.add(Metadata.RESOURCE_NAME_KEY, filename);

    return detector.detect(input, metadata);
  }

  private Parser chooseParser(MediaType type) {
    if (type.equals(MediaType.parse("application/mbox"))) {
      return new MboxParser();
    } else if (type.equals(PST_MEDIATYPE)) {
      return new OutlookPSTParser();
    } else {
      // Every type other than mbox and PST, archives included, goes to the package parser.
      return new PackageParser();
    }
  }

  // forward container on unsupported type for further processing
   private void forward(PipelineDocument doc, InputStream is) {
    // Written with a null value, so later stages can see that no media type was set here.
    doc.addField("MediaType", null, new String[] {"creator", "ContainerSplitter"});
    try {
      // The whole remaining stream is loaded into memory as the document content.
      byte[] data = IOUtils.toByteArray(is);
      doc.setContent(data);
    } catch (IOException e) {
      LOG.warn("Exception while setting document content", e);
    }
    this.collector.write(doc);
  }


  /**
   * The check is a case-insensitive suffix match, so "Data.CSV.GZ" is true, while "data.csv.zip"
   * and null or empty names are false.
   */
  public static boolean isCsv(String fileName) {
    boolean res = false;
    if (fileName != null && fileName.length() != 0) {
      fileName = fileName.toLowerCase(Locale.US);
      if (fileName.endsWith(".csv") || fileName.endsWith(".tsv") ||
          fileName.endsWith(".csv.gz") || fileName.endsWith(".tsv.gz") ||
          fileName.endsWith(".csv.bzip2") || fileName.endsWith(".tsv.bzip2") ||
          fileName.endsWith(".csv.bzip") || fileName.endsWith(".tsv.bzip")
          )
      {
        res = true;
      }
    }
    return res;
  }

  public static boolean isArchive(String fileName) {
    boolean res = false;
    if (fileName != null && fileName.length() != 0) {
      fileName = fileName.toLowerCase(Locale.US);
      // Compressed tar names are listed here because decompress unwraps them before archive
      // detection.
      if (
          fileName.endsWith(".cpio") || fileName.endsWith(".jar") || fileName.endsWith(".dump") ||
          fileName.endsWith(".ar") || fileName.endsWith(".tar") || fileName.endsWith(".war") ||
          fileName.endsWith(".zip") || fileName.endsWith(".tar.gz") || fileName.endsWith(".tgz") ||
          fileName.endsWith(".tbz2") || fileName.endsWith(".tbz") || fileName.endsWith(".tar.bzip2")
          )
      {
        res = true;
      }
    }
    return res;
  }

  public static boolean isMbox(String fileName) {
    boolean res = false;
    if (fileName != null && fileName.length() != 0) {
      fileName = fileName.toLowerCase(Locale.US);
      // Only the ".mbox" suffix counts; isPST below does the same for ".pst".
      if (fileName.endsWith(".mbox")) {
        res = true;
      }
    }
    return res;
  }

  public static boolean isPST(String fileName) {
    boolean res = false;
    if (fileName != null && fileName.length() != 0) {
      fileName = fileName.toLowerCase(Locale.US);
      if (fileName.endsWith(".pst")) {
        res = true;
      }
    }
    return res;
  }
}
