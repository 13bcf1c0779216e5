package com.ixsadex.apollo.service.aggregation.utils;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

  private FileUtils() {}

  /**
   * Reads "key&lt;separator&gt;value" lines into a map, both sides trimmed; the first separator of a
   * line splits it. Blank lines, lines starting with '#' and lines without the separator are
   * skipped. The stream is not closed.
   */
  public static Map<String, String> readPropertiesStreamAsMap(InputStream stream, String separator) throws IOException {
    Map<String, String> map = new HashMap<>();
    // The stream is decoded as UTF-8 whatever the platform default.
    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      int i = line.indexOf(separator);
      // A comment line is skipped even when it contains the separator.
      if (line.trim().startsWith("#") || i < 0) {
        continue;
      }
      // "a = b = c" with "=" gives key "a" and value "b = c". A later duplicate key replaces the
      // earlier one.
      map.put(line.substring(0, i).trim(), line.substring(i + separator.length()).trim());
    }
    return map;
  }

  /**
   * Sets "title_s" to the title the map has for the document's "doc_id_s", if any.
   */
  public static Aggregatable insertTitleInDocument(Aggregatable document, Map<String, String> docIdTitlesMap) {
    Object docId = document.getFirstFieldValue("doc_id_s");
    if (docId != null) {
      // String.valueOf lets a numeric id match a string key, e.g. 42 matches "42".
      String title = docIdTitlesMap.get(String.valueOf(docId));
      if (title != null) {
        document.setField("title_s", title);
      }
    }
    return document;
  }
}
