/*
 * Splits CSV and TSV containers into one child document per parsed record, which it hands to the
 * callback in input order. doShouldSplit skips containers whose known size is at or below the
 * configured minimum and otherwise accepts ids ending in a listed suffix. splitContainer builds a
 * CsvIterator and drains it. The iterator picks the TSV or CSV format from the id, reads the
 * stream through Tika's charset detector with a UTF-8 hint, and names each column from the
 * configured index map first, then from the parsed header, then as "field_i".
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.tika.parser.txt.CharsetDetector;

@AutoBindSingleton(multiple=true, baseClass=Splitter.class)
public class CsvSplitter extends Splitter {

    public static final List<String> extensions = Arrays.asList(".csv", ".tsv");

    public static final List<String> mimeTypes = Arrays.asList("text/csv", "text/tab-separated-values");

    public CsvSplitter() {
        super("csv");
    }

    protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config)
            throws IOException {
        // A negative size means unknown, so such containers skip the threshold; with a minimum of
        // 1024, size 1024 is rejected and size -1 is not.
        if (size >= 0 && size <= config.getArchiveMinSize()) {
            return false;
        }
        if (isCSV(id)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * endsWith is case-sensitive, so "DATA.CSV" does not match.
     */
    private boolean isCSV(String id) {
        for (String ext : extensions) {
            if (id.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {

        Iterator<PipelineDocument> iter = new CsvIterator(id, container, is,
                config.getCsvParseFormat(),
                config.getTsvParseFormat(),
                config.getFieldNamesMap());
        while (iter.hasNext()) {
            callback.write(iter.next());
        }
    }

    public static class CsvIterator implements Iterator<PipelineDocument> {
        protected String url;
        protected PipelineDocument container;
        protected InputStream is;
        protected CSVParser parser;
        protected Iterator<CSVRecord> iterator;
        /**
         * Inverted from the parser's name-to-column map so each column index can be looked up
         * directly.
         */
        protected Map<Integer, String> headerNames = new HashMap<>();
        protected Map<Integer, String> fieldNames;
        protected int docCounter = 0;


        public CsvIterator(String url, PipelineDocument container, InputStream is,
                           CSVFormat csvFormat, CSVFormat tsvFormat,
                           Map<Integer, String> fieldNames) throws IOException {
            this.url = url;
            this.container = container;
            this.is = is;
            // The test is on the whole lowercased id, not its suffix, so "tsv_exports/a.csv" is
            // parsed with the TSV format.
            String n = url.toLowerCase(Locale.US);
            CSVFormat format;
            if (n.contains("tsv")) {
                format = tsvFormat;
            } else {
                format = csvFormat;
            }
            this.fieldNames = fieldNames;
            parser = new CSVParser(new CharsetDetector().getReader(is, "UTF-8"), format);
            iterator = parser.iterator();
            // Commons CSV returns null here when the format defines no header, leaving headerNames
            // empty.
            Map<String,Integer> headerMap = parser.getHeaderMap();
            if (headerMap != null) {
                for (Map.Entry<String,Integer> e : headerMap.entrySet()) {
                    headerNames.put(e.getValue(), e.getKey());
                }
            }
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public PipelineDocument next() {
            CSVRecord r = iterator.next();
            if (r == null) {
                return null;
            }

            // Each child is built from the container when one is given, otherwise starts empty.
            PipelineDocument d = container != null? new PipelineDocument(container) : new PipelineDocument();
            // Ids run url#0, url#1, and so on, counting only records returned by next.
            d.setId(url+"#"+docCounter);
            docCounter++;
            for (int i = 0; i < r.size(); i++) {
                String val = r.get(i);
                if (val == null) {
                    continue;
                }
                String name = null;
                // Example: with fieldNames {0:"title"} and header [a,b], column 0 is "title",
                // column 1 is "b", and an extra column 2 becomes "field_2".
                if (!fieldNames.isEmpty()) {
                    name = fieldNames.get(i);
                }
                if (name == null) {
                    name = headerNames.get(i);
                }
                if (name == null) {
                    name = "field_" + i;
                }
                d.addField(name, val, new String[]{"creator", "ContainerSplitter"});
            }
            // Set only when the parser attached a comment to this record.
            if (r.getComment() != null) {
                d.addField("_csv_comment", r.getComment(), new String[]{"creator", "ContainerSplitter"});
            }
            // The parser's record number, stored as text, so each child can be traced back to its
            // row.
            d.addField("_csv_record", String.valueOf(r.getRecordNumber()), new String[]{"creator", "ContentSplitter"});
            return d;
        }

        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

    }
}
