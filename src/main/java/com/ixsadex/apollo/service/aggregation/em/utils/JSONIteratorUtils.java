package com.ixsadex.apollo.service.aggregation.em.utils;

import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Helpers that read CSV input into one map per row through Jackson's CSV module.
 */
public class JSONIteratorUtils {
  /**
   * Private constructor to ensure that utility class is used statically.
   */
  private JSONIteratorUtils() {}

  /**
   * Return iterator over Json mapping of the information in the CSV InputStream
   * @param inputStream - stream to read information from
   * @return - MappingIterator over CSV rows
   * @throws IOException - if the stream cannot be read
   */
  public static MappingIterator<Map<CharSequence, Object>> getJSONIteratorFromCSVStream(InputStream inputStream)
      throws IOException {
    // The first row is read as the header and its names become the keys of each row map.
    CsvSchema bootstrap = CsvSchema.emptySchema().withHeader();
    CsvMapper csvMapper = new CsvMapper();
    return csvMapper.reader(Map.class).with(bootstrap).readValues(inputStream);
  }

  /**
   * Return iterator over Json mapping of the information in the CSV file
   * @param csvFile - CSV file to read from
   * @return - MappingIterator over CSV rows
   * @throws IOException - if the file cannot be opened or read
   */
  public static MappingIterator<Map<CharSequence, Object>> getJSONIteratorFromCSVFile(File csvFile)
      throws IOException {
    // The stream is left open for the returned iterator; closing the iterator is the caller's job.
    BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(csvFile));
    return getJSONIteratorFromCSVStream(inStream);
  }
}
