/*
 * Turns CSV input into an iterator of row maps and writes a list of maps to a file as indented
 * JSON. The file variant wraps a buffered stream and hands it to the stream variant. Writing uses
 * the codehaus ObjectMapper, while reading uses the fasterxml CsvMapper.
 */
package com.ixsadex.apollo.service.aggregation.em.utils;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONUtils {

    private JSONUtils() {
    }

    public static void writeJSONListToFile(List<Map<String, Object>> jsonList, File outputFile) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.defaultPrettyPrintingWriter().writeValue(outputFile, jsonList);
    }

    public static MappingIterator<Map<CharSequence, Object>> getJSONIteratorFromCSVStream(InputStream is) throws IOException {
        // The first CSV line supplies the column names, so each later row becomes a map from
        // header to that row's cell value.
        final CsvSchema bootstrap = CsvSchema.emptySchema().withHeader();
        final CsvMapper csvMapper = new CsvMapper();

        return csvMapper.reader(Map.class).with(bootstrap).readValues(is);
    }

    public static MappingIterator<Map<CharSequence, Object>> getJSONIteratorFromCSVFile(File csvFile) throws IOException {
        BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(csvFile));
        return getJSONIteratorFromCSVStream(inStream);
    }
}
