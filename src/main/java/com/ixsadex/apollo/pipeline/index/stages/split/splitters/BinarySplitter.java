package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.tika.mime.MediaType;

/**
 * Splits a binary stream into records on a configurable delimiter, emitting one document per
 * bin_count records.
 */
@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class BinarySplitter extends Splitter {
  public static final String BIN_DELIMITER = "bin_delimiter";
  public static final String BIN_COUNT = "bin_count";
  public static final String BIN_MAX_LENGTH = "bin_max_length";

  /**
   * 10 * 1024 * 1024 = 10,485,760 bytes per record.
   */
  public static final int DEFAULT_BIN_MAX_LENGTH = 10 * 1024 * 1024;

  public BinarySplitter() {
    super("binary");
  }

  /**
   * Checks only the data size: any input larger than the configured minimum size is split.
   *
   * @param is        the input-stream for which we need to auto-detect if it needs to be split.
   * @param mimeType  optional info about the mimeType, or null if unknown.
   * @param size      the size of the input-stream in bytes.
   * @return true if the input should be split.
   * @throws IOException if we run into any issues doing our autodetection.
   */
  protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
    //TODO this only checks size - should we do more here?
    if ((size >= 0 && size <= config.getArchiveMinSize())) {
      // A size of -1 (unknown) is always split.
      return false;
    }
    return true;
  }

  private static final byte[] EMPTY = new byte[0];

  @Override
  public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
    String delimiterString = config.getStringProperty(BIN_DELIMITER, "");
    byte[] delimiter = null;
    // An empty delimiter means no boundaries, so records are cut only by maximum length.
    if (delimiterString.length() == 0) {
      delimiter = EMPTY;
    } else {
      // A "0x" prefix with even total length is hex, e.g. "0x0d0a" gives two bytes. Odd lengths
      // and invalid hex are used as UTF-8 text.
      if (delimiterString.startsWith("0x") && (delimiterString.length() & 1) == 0) {
        // interpret as an hex string
        // assume strings with odd number of characters are just strings
        try {
          delimiter = Hex.decodeHex(delimiterString.substring(2).toCharArray());
        } catch (DecoderException de) {
          // not a valid hex string, so will use it as UTF-8 text
          delimiter = delimiterString.getBytes("UTF-8");
        }
      } else {
        delimiter = delimiterString.getBytes("UTF-8");
      }
    }

    // -1 never equals a byte from read(), because the loop exits on -1 before comparing.
    int delimiterStart = -1;
    if (delimiter.length > 0) {
      // unsigned, to compare with the values returned by read()
      delimiterStart = delimiter[0] & 0xff;
    }

    // After the first byte matches, the remaining delimiter bytes are compared against these.
    byte[] delimiterSuffix = null;
    if (delimiter.length > 1) {
      delimiterSuffix = new byte[delimiter.length - 1];
      System.arraycopy(delimiter, 1, delimiterSuffix, 0, delimiter.length - 1);
    }

    int delimiterLength = delimiter.length;

    // Both values are read as long and cast to int. The default is one record per document.
    int delimiterCount = (int) config.getLongProperty(BIN_COUNT, 1);
    int maxLength = (int) config.getLongProperty(BIN_MAX_LENGTH, DEFAULT_BIN_MAX_LENGTH);

    List<ByteArrayOutputStream> records = new ArrayList<>(delimiterCount);
    ByteArrayOutputStream currentRecord = new ByteArrayOutputStream();
    byte[] buf = null;
    if (delimiterLength > 1) {
      buf = new byte[delimiterLength - 1];
    }

    AtomicInteger recordCounter = new AtomicInteger(0);

    // mark/reset is needed to push back lookahead bytes when a partial delimiter match fails.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }

    // record starting
    int code;
    // creates new record or ends record
    while ((code = is.read()) != -1) {
      if (delimiterStart == code) {
        if (buf == null) {
          maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);
          currentRecord = new ByteArrayOutputStream();
        } else {
          // On a mismatch, reset returns the lookahead bytes to the stream, so a delimiter that
          // starts inside them is still found.
          is.mark(delimiterLength);
          int count = is.read(buf);
          // hit record boundary
          if (count == delimiterLength - 1 && Arrays.equals(delimiterSuffix, buf)) {
            maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);
            currentRecord = new ByteArrayOutputStream();
          } else {
            // not record boundary
            is.reset();
            // The first byte of a failed match is kept as record data.
            if (currentRecord != null) currentRecord.write(0xff & code);
          }
        }
      } else {
        if (currentRecord != null) {
          // not record boundary and we aren't skip
          if (currentRecord.size() < maxLength) {
            currentRecord.write(0xff & code);
          } else {
            // not record boundary but we skip
            maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, false);

            // skip rest of data until we hit record boundary
            if (delimiterStart != -1) {
              // throw out until we hit record boundary
              currentRecord = null;
            } else {
              // only 1 record per doc
              currentRecord = new ByteArrayOutputStream();
              currentRecord.write(0xff & code);
            }
          }
        }
      }
    }

    // An empty trailing record, e.g. when the input ends with the delimiter, is not emitted.
    if (currentRecord != null && currentRecord.size() == 0) {
      currentRecord = null;
    }
    // finish
    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, true);
  }

  /**
   * Buffers the record while there is room, then emits a document once bin_count records are held
   * or on flush. Ids are numbered from 1: id#1, id#2 and so on.
   */
  private void maybeSend(AtomicInteger recordCounter, List<ByteArrayOutputStream> records, ByteArrayOutputStream currentRecord, byte[] delimiter, int delimiterCount, SplitterCallback callback, PipelineDocument container, String id, boolean flush) {
    // push record
    if (records.size() < delimiterCount) {
      if (currentRecord != null) {
        records.add(currentRecord);
      }
    }

    if (records.isEmpty()) {
      return;
    }

    if (flush || records.size() >= delimiterCount) {
      int num = recordCounter.incrementAndGet();
      PipelineDocument doc = new PipelineDocument(container);
      doc.setId(id + "#" + num);

      ByteArrayOutputStream content = new ByteArrayOutputStream();
      // put into doc
      for (ByteArrayOutputStream record : records) {
        byte[] data = record.toByteArray();
        try {
          // bin_records holds each record separately only when several delimited records share a
          // document.
          if (delimiter.length > 0 && delimiterCount > 1) {
            doc.addField("bin_records", data);
          }
          // The delimiter is re-inserted between records but not before the first, e.g. "a" and
          // "b" with "\n" give "a\nb".
          if (delimiter.length > 0 && content.size() > 0) {
            content.write(delimiter);
          }
          content.write(data);
        } catch (IOException ioe) {
          // not thrown by ByteArrayOutputStream
        }
      }
      doc.setContent(content.toByteArray());
      doc.addField("Content-Type", MediaType.OCTET_STREAM.toString());

      callback.write(doc);
      // Cleared so the next document starts with an empty batch.
      records.clear();
    }
  }
}
