/*
 * Splits mbox and Outlook PST containers into their messages using Tika. doShouldSplit detects the
 * media type from content and file name and accepts only types whose text exactly matches one of
 * the two listed types; unlike the other splitters, it applies no size threshold. splitContainer
 * detects the type again, picks the matching parser, and wraps the stream in a TikaInputStream. It
 * then runs a ContainerSplitterExtractor whose handler writes each extracted item to the callback.
 * Failures during extraction are rethrown as IOException carrying the id.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.ContainerSplitterConfig;
import com.ixsadex.apollo.pipeline.index.stages.split.MboxParser;
import com.ixsadex.apollo.pipeline.index.stages.split.Splitter;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.tika.detect.CompositeDetector;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.detect.NameDetector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.mbox.OutlookPSTParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(multiple=true, baseClass=Splitter.class)
public class TikaSplitter extends Splitter {

    private static final Logger LOG = LoggerFactory.getLogger(TikaSplitter.class);

    public static final MediaType PST_MEDIATYPE = MediaType.application("vnd.ms-outlook-pst");


    public static final List<String> extensions = Arrays.asList(".mbox", ".pst");
    /**
     * Matched against MediaType.toString(), which includes any parameters, so a detected type with
     * parameters is not accepted.
     */
    public static final List<String> mimeTypes = Arrays.asList("application/mbox", PST_MEDIATYPE.toString());

    private static final Detector detector;

    static {
        Detector defaultDetector = new org.apache.tika.detect.DefaultDetector();
        Map<Pattern, MediaType> patterns = new HashMap<Pattern, MediaType>();
        // Lets names ending in ".pst" be identified as PST even when content detection alone would
        // not.
        patterns.put(Pattern.compile(".*\\.pst"), PST_MEDIATYPE);
        Detector nameDetector = new NameDetector(patterns);
        detector = new CompositeDetector(defaultDetector, nameDetector);
    }

    public TikaSplitter() {
        super("tika");
    }

    protected boolean doShouldSplit(InputStream in, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
        MediaType type = null;
        try {
            // Detection errors are logged and treated as "not splittable" instead of failing the
            // pipeline.
            type = detectMediatype(id, in);
        } catch (IOException e1) {
            LOG.error("Exception while detecting a media type id=" + id, e1);
            return false;
        }
        if (type == null) {
            return false;
        }
        if (mimeTypes.contains(type.toString())) {
            return true;
        }
        return false;
    }

    /**
     * The "resourceName" entry is what lets the name pattern match the file name.
     */
    private static final MediaType detectMediatype(String filename, InputStream input) throws IOException {
        Metadata metadata = new Metadata();
        metadata.add("resourceName", filename);
        return detector.detect(input, metadata);
    }

    private Parser chooseParser(MediaType type) {
        // Exact equality, so any type other than these two yields null and splitContainer throws.
        if (type.equals(MediaType.parse("application/mbox"))) {
            return new MboxParser();
        } else if (type.equals(PST_MEDIATYPE)) {
            return new OutlookPSTParser();
        }
        return null;
    }

    @Override
    public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
        // Detected again here rather than trusting doShouldSplit, so an unknown or unsupported
        // type fails with a descriptive IOException.
        MediaType type = detectMediatype(id, is);
        if (type == null) {
            throw new IOException("Unrecognized mimeType for id="+id);
        }
        Parser parser = chooseParser(type);
        if (parser == null) {
            throw new IOException("Unsupported mimeType '" + type + "' for id="+id);
        }
        // Keeps the part after the last platform separator; with no separator, lastIndexOf gives
        // -1 and the whole id is used, e.g. "/data/mail.pst" becomes "mail.pst" on Unix.
        String filename = id.substring(id.lastIndexOf(File.separator) + 1);
        TikaInputStream stream = TikaInputStream.get(is);
        ContainerSplitterExtractor extractor = new ContainerSplitterExtractor(parser, detector, filename);
        ContainerSplitterHandler handler = new ContainerSplitterHandler(id, container, callback);
        try {
            LOG.info("Beginning extraction of " + id);
            extractor.extract(stream, null, handler);
            LOG.info("Completed extraction of " + id);
        } catch (Exception e) {
            throw new IOException("Error splitting id=" + id, e);
        } finally {
            // The wrapper is closed whether extraction succeeds or fails.
            stream.close();
        }
    }


}
