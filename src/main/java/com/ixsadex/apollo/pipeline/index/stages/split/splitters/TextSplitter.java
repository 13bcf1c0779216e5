/*
 * Cuts plain-text containers into chunk documents at a configurable delimiter string.
 * doShouldSplit applies the same size threshold as the other splitters, then accepts known
 * suffixes or content Tika detects as text/plain. splitContainer reads one char at a time into
 * currentRecord. It ends a record on a full delimiter match or when maxLength is reached, and
 * passes each record to maybeSend. maybeSend collects records until text_count of them are held,
 * or the input ends, and then writes one document. Options come from config properties with
 * defaults.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.hadoop.util.StringUtils;
import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.NameDetector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

@AutoBindSingleton(multiple=true, baseClass=Splitter.class)
public class TextSplitter extends Splitter {

    /**
     * Config property keys read by splitContainer; each has a default there.
     */
    public static final String TXT_DELIMITER  = "text_delimiter";
    public static final String TXT_COUNT      = "text_count";
    public static final String TXT_CHARSET    = "text_charset";
    public static final String TXT_MAX_LENGTH = "text_max_length";
    public static final String TXT_SKIP_EMPTY = "text_skip_empty";

    /**
     * 32768 chars per record.
     */
    public static final int DEFAULT_TXT_MAX_LENGTH = 32 * 1024;

    /**
     * Checked before content detection; "_log" also matches names like "server_log" that have no
     * dot.
     */
    public static final List<String> extensions = Arrays.asList(".txt", ".log", "_log");

    private static final Detector detector;

    static {
        // Combines Tika's default detection with name patterns that map .log and _log names to
        // text/plain.
        Detector defaultDetector = new org.apache.tika.detect.DefaultDetector();
        Map<Pattern, MediaType> patterns = new HashMap<Pattern, MediaType>();
        patterns.put(Pattern.compile(".*\\.log"), MediaType.TEXT_PLAIN);
        patterns.put(Pattern.compile(".*_log"), MediaType.TEXT_PLAIN);
        Detector nameDetector = new NameDetector(patterns);
        detector = new CompositeDetector(defaultDetector, nameDetector);
    }

    public TextSplitter() {
        super("text");
    }

    protected boolean doShouldSplit(InputStream in, String url, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        // Negative sizes mean unknown and bypass the minimum-size check.
        if (size >= 0 && size <= config.getArchiveMinSize()) {
            return false;
        }
        if (isTxt(in, url)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isTxt(InputStream in, String url) throws IOException {
        for (String ext : extensions) {
            if (url.endsWith(ext)) {
                return true;
            }
        }
        Metadata metadata = new Metadata();
        metadata.add("resourceName", url);
        MediaType type = detector.detect(in, metadata);
        if (type == null) {
            return false;
        }
        // Comparing base types ignores parameters, so "text/plain; charset=UTF-8" still counts as
        // text.
        return type.getBaseType().equals(MediaType.TEXT_PLAIN);
    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        // The default splits on newlines. An empty delimiter gives delimiterStart -1, which no
        // char read inside the loop can equal, so records are then cut only by maxLength.
        String delimiter = config.getStringProperty(TXT_DELIMITER, "\n");
        final int delimiterStart;
        if (delimiter.length() == 0) {
            delimiterStart = -1;
        } else {
            delimiterStart = delimiter.codePointAt(0);
        }
        final char[] delimiterSuffix;
        // For multi-char delimiters, the first char triggers a lookahead comparing the next
        // delimiterLength-1 chars with this suffix.
        if (delimiter.length() > 1) {
            delimiterSuffix = delimiter.substring(1).toCharArray();
        } else {
            delimiterSuffix = null;
        }
        final int delimiterLength = delimiter.length();
        // how many times the delimiter. used when chunking up outgoing docs
        int delimiterCount = (int)config.getLongProperty(TXT_COUNT, 1);
        int maxLength = (int)config.getLongProperty(TXT_MAX_LENGTH, DEFAULT_TXT_MAX_LENGTH);
        boolean skipEmpty = config.getBooleanProperty(TXT_SKIP_EMPTY, true);
        String charset = config.getStringProperty(TXT_CHARSET, "UTF-8");
        // Holds up to delimiterCount finished records until maybeSend turns them into one
        // document.
        List<StringBuilder> records = new ArrayList<StringBuilder>(delimiterCount);
        StringBuilder currentRecord = new StringBuilder();
        Reader reader = new BufferedReader(new InputStreamReader(is, charset));
        char[] buf = null;
        if (delimiterLength > 1) {
            buf = new char[delimiterLength - 1];
        }
        int code;
        // Used as a mutable counter shared with maybeSend; document numbers start at 1.
        AtomicInteger recordCounter = new AtomicInteger(0);
        while ((code = reader.read()) != -1) {
            if (code == delimiterStart) {
                if (buf == null) {
                    // 1-char delimiter
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id,
                            skipEmpty, false);
                    currentRecord = new StringBuilder();
                } else {
                    // Marking before the lookahead lets a partial match be rewound: with delimiter
                    // "\r\n" and input "\rX", the "\r" is kept and "X" is read again as a normal
                    // char.
                    reader.mark(delimiterLength);
                    int count = reader.read(buf);
                    if (count == delimiterLength - 1
                            && Arrays.equals(delimiterSuffix, buf)) {
                        // got entire delimiter
                        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id,
                                skipEmpty, false);
                        currentRecord = new StringBuilder();
                    } else {
                        reader.reset();
                        // A null currentRecord means the rest of an overlong record is being
                        // skipped, so the char is dropped.
                        if (currentRecord != null) {
                            currentRecord.append(Character.toChars(code));
                        }
                    }
                }
            } else {
                if (currentRecord == null) {
                    continue;
                }
                // record reached the maximum length: send it
                if (currentRecord.length() < maxLength) {
                    currentRecord.append(Character.toChars(code));
                } else {
                    maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id,
                            skipEmpty, false);
                    if (delimiterStart != -1) {
                        // skip the rest until the next delimiter
                        currentRecord = null;
                    } else {
                        currentRecord = new StringBuilder();
                        currentRecord.append(Character.toChars(code));
                    }
                }
            }
        }
        // An empty trailing record, as when input ends with the delimiter, is dropped even when
        // skipEmpty is false.
        if (currentRecord != null && currentRecord.length() == 0) {
            currentRecord = null;
        }
        // flush=true sends whatever is buffered even if fewer than delimiterCount records were
        // collected.
        maybeSend(recordCounter, records, currentRecord, delimiter, delimiterCount, callback, container, id, skipEmpty, true);
    }

    private void maybeSend(AtomicInteger recordCounter,
                           List<StringBuilder> records,
                           StringBuilder currentRecord,
                           String delimiter, int delimiterCount,
                           SplitterCallback callback,
                           PipelineDocument container, String id,
                           boolean skipEmpty, boolean flush) {
        // Records are added only while under the count; with skipEmpty, zero-length ones are never
        // buffered.
        if (records.size() < delimiterCount && currentRecord != null) {
            if (!skipEmpty || currentRecord.length() > 0) {
                records.add(currentRecord);
            }
        }
        if (records.isEmpty()) {
            return;
        }
        // Example: with count 3 and records "a", "b", "c", the third call writes body "a\nb\nc"
        // plus three txt_records fields.
        if (flush || records.size() >= delimiterCount) {
            int num = recordCounter.incrementAndGet();
            PipelineDocument doc = new PipelineDocument(container);
            doc.setId(id + "#" + num);
            String body;
            if (delimiterCount > 1) {
                body = StringUtils.join(delimiter, records);
                for (StringBuilder sb : records) {
                    doc.addField("txt_records", sb.toString());
                }
            } else {
                // With a count of 1, the body is the just-added current record and no txt_records
                // field is written.
                body = currentRecord.toString();
            }
            byte[] content;
            try {
                // Output is always UTF-8, whatever text_charset the input was decoded with.
                content = body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                content = body.getBytes();
            }
            doc.setContent(content);
            doc.addField("Content-Type", MediaType.TEXT_PLAIN.toString());
            callback.write(doc);
            // Cleared so the next document starts empty; the builders are not reused because the
            // caller replaces currentRecord.
            records.clear();
        }
    }
}
