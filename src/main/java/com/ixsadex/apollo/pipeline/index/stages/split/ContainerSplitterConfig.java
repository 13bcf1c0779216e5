/*
 * Holds the options for splitting containers into records and derives from them the parsing setup
 * the splitters use. That setup is a pair of commons-csv formats, one for comma-separated and one
 * for tab-separated input, an index-to-name map of field names, and a list of splitter names. The
 * raw options come from JSON or from setters. Every setter for a CSV option reruns init, which
 * rebuilds the formats and the field map from scratch. Keys with no property of their own land in
 * additionalProperties; typed getters read them with defaults, and the splitters list is parsed
 * from them.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ContainerSplitterConfig {

    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    public static final long DEFAULT_ARCHIVE_MIN_SIZE = 10 * 1024 * 1024;

    public static final String SPLITTER_MIN_SIZE = "min_size";
    public static final String SPLITTERS = "splitters";
    public static final String CSV_FIELD_NAMES = "field_names";
    public static final String CSV_HEADER_LINE = "header_line";
    public static final String CSV_COMMENT = "comment";
    public static final String CSV_DELIMITER = "csv_delimiter";
    public static final String CSV_FORMAT = "csv_format";
    public static final String CSV_DEFAULT_FORMAT = "default";
    public static final String CSV_EXCEL_FORMAT = "excel";
    public static final String CSV_MYSQL_FORMAT = "mysql";
    public static final String CSV_RFC_FORMAT = "rfc";

    private long archiveMinSize = DEFAULT_ARCHIVE_MIN_SIZE;
    private String fieldNames;
    private boolean headerLine;
    private String comment;
    private String csvDelimiter;
    private String csvFormat;
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * Derived state is rebuilt by init and stays out of JSON, since its getters are JsonIgnore.
     */
    private CSVFormat csvParseFormat;
    private CSVFormat tsvParseFormat;
    private Map<Integer, String> fieldNamesMap = new HashMap<>();
    private List<String> splitters = new ArrayList<>();

    /**
     * init runs here too, so the parse formats are never null even when no JSON was read.
     */
    public ContainerSplitterConfig() {
        init();
    }

    @JsonCreator
    public ContainerSplitterConfig(@JsonProperty(SPLITTER_MIN_SIZE) Long archiveMinSize,
                                     @JsonProperty(CSV_FIELD_NAMES) String fieldNames,
                                     @JsonProperty(CSV_HEADER_LINE) Boolean headerLine,
                                     @JsonProperty(CSV_COMMENT) String comment,
                                     @JsonProperty(CSV_DELIMITER) String csvDelimiter,
                                     @JsonProperty(CSV_FORMAT) String csvFormat) {
        // A null, zero or negative minimum size keeps the 10 MiB default; a null headerLine leaves
        // it false.
        if ((archiveMinSize != null) && (archiveMinSize > 0)) this.archiveMinSize = archiveMinSize;
        this.fieldNames = fieldNames;
        if (headerLine != null) this.headerLine = headerLine;
        this.comment = comment;
        this.csvDelimiter = csvDelimiter;
        this.csvFormat = csvFormat;
        init();
    }

    private void init() {
        // The map must be cleared first because init reruns on each setter. Without this, a
        // shorter new name list would leave old entries at the higher indexes.
        fieldNamesMap.clear();
        csvParseFormat = CSVFormat.DEFAULT;
        tsvParseFormat = CSVFormat.TDF;

        // Format names match case-insensitively; null or any unrecognized name keeps
        // CSVFormat.DEFAULT.
        if (ContainerSplitterConfig.CSV_EXCEL_FORMAT.equalsIgnoreCase(csvFormat)) {
            csvParseFormat = CSVFormat.EXCEL;
        } else if (ContainerSplitterConfig.CSV_MYSQL_FORMAT.equalsIgnoreCase(csvFormat)) {
            csvParseFormat = CSVFormat.MYSQL;
        } else if (ContainerSplitterConfig.CSV_DEFAULT_FORMAT.equalsIgnoreCase(csvFormat)) {
            csvParseFormat = CSVFormat.DEFAULT;
        } else if (ContainerSplitterConfig.CSV_RFC_FORMAT.equalsIgnoreCase(csvFormat)) {
            csvParseFormat = CSVFormat.RFC4180;
        }
        // '#' is the comment marker unless comment is set. A non-empty comment replaces it with
        // its first character, and an empty string turns comment lines off.
        csvParseFormat = csvParseFormat.withCommentMarker('#');
        tsvParseFormat = tsvParseFormat.withCommentMarker('#');
        if (comment != null) {
            if (comment.length() > 0) {
                char cmt = comment.charAt(0);
                csvParseFormat = csvParseFormat.withCommentMarker(cmt);
                tsvParseFormat = tsvParseFormat.withCommentMarker(cmt);
            } else {
                csvParseFormat = csvParseFormat.withCommentMarker(null);
                tsvParseFormat = tsvParseFormat.withCommentMarker(null);
            }
        }
        // When headerLine is true, withHeader() with no names makes the parser take the column
        // names from the first record.
        csvParseFormat = csvParseFormat.withSkipHeaderRecord(!headerLine);
        tsvParseFormat = tsvParseFormat.withSkipHeaderRecord(!headerLine);
        if (headerLine) {
            csvParseFormat = csvParseFormat.withHeader();
            tsvParseFormat = tsvParseFormat.withHeader();
        }
        // Only the comma-separated format takes a custom delimiter, and only its first character
        // is used; the tab format keeps tabs.
        if (csvDelimiter != null && csvDelimiter.length() > 0) {
            csvParseFormat = csvParseFormat.withDelimiter(csvDelimiter.charAt(0));
        }
        if (fieldNames != null && fieldNames.length() > 0) {
            // Names split on runs of whitespace and commas: "id, title  body" gives {0=id,
            // 1=title, 2=body}.
            String[] names = fieldNames.split("[\\s,]+");
            if (names.length > 0) {
                for (int i = 0; i < names.length; i++) {
                    fieldNamesMap.put(i, names[i]);
                }
            }
        }
    }

    /**
     * Rebuilds splitters from the "splitters" additional property, split the same way as field
     * names, so "zip tar" gives [zip, tar]. A missing or blank value leaves the list empty.
     */
    private void initAdditionalProperties() {
        splitters.clear();
        String slist = (String)additionalProperties.get(SPLITTERS);
        if (slist == null || slist.trim().isEmpty()) {
            return;
        }
        splitters.addAll(Arrays.asList(slist.trim().split("[\\s,]+")));
    }

    @JsonProperty
    public Long getArchiveMinSize() {
        return archiveMinSize;
    }

    @JsonProperty
    public String getFieldNames() {
        return fieldNames;
    }

    @JsonProperty
    public Boolean isHeaderLine() {
        return headerLine;
    }

    @JsonProperty
    public String getComment() {
        return comment;
    }

    @JsonProperty
    public String getCsvDelimiter() {
        return csvDelimiter;
    }

    /**
     * Unlike the other setters this one does not run init, since no derived state uses the size.
     */
    public void setArchiveMinSize(long archiveMinSize) {
        this.archiveMinSize = archiveMinSize;
    }

    public void setFieldNames(String fieldNames) {
        this.fieldNames = fieldNames;
        init();
    }

    public void setHeaderLine(boolean headerLine) {
        this.headerLine = headerLine;
        init();
    }

    public void setComment(String comment) {
        this.comment = comment;
        init();
    }

    public void setCsvDelimiter(String csvDelimiter) {
        this.csvDelimiter = csvDelimiter;
        init();
    }

    public void setCsvFormat(String csvFormat) {
        this.csvFormat = csvFormat;
        init();
    }

    @JsonProperty
    public String getCsvFormat() {
        return csvFormat;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
        initAdditionalProperties();
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map; putting into it directly does not refresh splitters.
        return additionalProperties;
    }

    @JsonIgnore
    public CSVFormat getCsvParseFormat() {
        return csvParseFormat;
    }

    @JsonIgnore
    public CSVFormat getTsvParseFormat() {
        return tsvParseFormat;
    }

    @JsonIgnore
    public Map<Integer, String> getFieldNamesMap() {
        return fieldNamesMap;
    }

    @JsonIgnore
    public List<String> getSplitters() {
        return splitters;
    }

    @JsonIgnore
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        Object o = additionalProperties.get(name);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Boolean) {
            return  (Boolean)o;
        }
        // Non-Boolean values compare as text, so "TRUE" gives true and any other text, such as
        // "yes", gives false.
        return Boolean.parseBoolean(String.valueOf(o).toLowerCase(Locale.US));
    }

    @JsonIgnore
    public long getLongProperty(String name, long defaultValue) {
        Object o = additionalProperties.get(name);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            // A Double 12.7 truncates to 12 here, while the string "12.7" fails parseLong and
            // returns defaultValue.
            return ((Number)o).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @JsonIgnore
    public double getDoubleProperty(String name, double defaultValue) {
        Object o = additionalProperties.get(name);
        if (o == null) {
            return defaultValue;
        }
        if (o instanceof Number) {
            return ((Number)o).doubleValue();
        }
        try {
            // Unparseable text falls back to defaultValue instead of throwing.
            return Double.parseDouble(String.valueOf(o));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @JsonIgnore
    public String getStringProperty(String name, String defaultValue) {
        Object o = additionalProperties.get(name);
        if (o == null) {
            return defaultValue;
        }
        // Any non-null value is turned into text, so Integer 5 gives "5".
        return String.valueOf(o);
    }
}
