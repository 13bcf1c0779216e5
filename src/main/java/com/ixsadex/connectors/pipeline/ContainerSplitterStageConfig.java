/*
 * Stage settings for the "container-splitter" type, built through one of two constructors. The
 * id-only constructor leaves hasSplitterConfig false, so the stage passes no options and the
 * splitter keeps its defaults. The full constructor sets every CSV and archive option together and
 * marks the config as present. The getters hand these values to ContainerSplitterStage, which
 * copies them into a string-keyed map.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.pipeline.StageConfig;

import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Configuration for the unarchive/split container stage.
 */
@JsonTypeName("container-splitter")
public class ContainerSplitterStageConfig extends StageConfig {
  /**
   * These key strings match ContainerSplitter's constants of the same names.
   */
  public static final String SPLITTER_ARCHIVE_MIN_SIZE = "archive_min_size";
  public static final String SPLITTER_FIELD_NAMES = "field_names";
  public static final String SPLITTER_HEADER_LINE = "header_line";
  public static final String SPLITTER_COMMENT = "comment";

  public static final String CSV_DELIMITER = "csv_delimiter";
  public static final String CSV_FORMAT = "csv_format";

  /**
   * Read only when hasSplitterConfig is true; otherwise the splitter keeps its 10 MB default.
   */
  private long archiveMinSize;
  private String fieldNames;
  private boolean headerLine;
  private String comment;
  private String csvDelimiter;
  private String csvFormat;

  /**
   * Tells whether the full constructor was used, since the options have no separate "unset" value.
   */
  private boolean hasSplitterConfig;

  protected ContainerSplitterStageConfig(String id) {
    super(id);
    this.hasSplitterConfig = false;
  }

  protected ContainerSplitterStageConfig(String id,
                                         long archiveMinSize,
                                         String fieldNames,
                                         boolean headerLine,
                                         String comment,
                                         String csvDelimiter,
                                         String csvFormat) {
    super(id);
    this.archiveMinSize = archiveMinSize;
    this.fieldNames = fieldNames;
    this.headerLine = headerLine;
    this.comment = comment;
    this.csvDelimiter = csvDelimiter;
    this.csvFormat = csvFormat;

    this.hasSplitterConfig = true;
  }

  public boolean hasSplitterConfig() {
    return this.hasSplitterConfig;
  }

  public long getArchiveMinSize() {
    return archiveMinSize;
  }

  public String getFieldNames() {
    return fieldNames;
  }

  public boolean isHeaderLine() {
    return headerLine;
  }

  public String getComment() {
    return comment;
  }

  public String getCsvDelimiter() {
    return csvDelimiter;
  }

  public String getCsvFormat() {
    return csvFormat;
  }
}
