package com.ixsadex.apollo.pipeline.index.stages.split;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the splitter for a container and splits it. The splitters named in the config's
 * "splitters" are asked in that order; without names, {@link #DEFAULT_SPLITTERS} are. The first
 * that takes the stream (see {@link Splitter#shouldSplit}) splits it.
 */
@Singleton
public class ContainerSplitter {

  /**
   * archive (by name: .zip, .tar, ...), tika (mbox, pst), csv (.csv, .tsv), text (.txt, .log or
   * detected text). "binary" takes any stream, so it is only used when named.
   */
  public static final List<String> DEFAULT_SPLITTERS = Arrays.asList("archive", "tika", "csv", "text");

  /**
   * Keyed by getName(). When two splitters share a name, only the one the set yields last is kept.
   */
  private final Map<String, Splitter> splitters = new HashMap<>();

  @Inject
  public ContainerSplitter(Set<Splitter> splitters) {
    for (Splitter splitter : splitters) {
      this.splitters.put(splitter.getName(), splitter);
    }
  }

  /**
   * Splits the stream into documents given to the callback and answers true, or answers false when
   * no splitter takes it.
   */
  public boolean maybeSplit(InputStream is, String id, String mimeType, long size, PipelineDocument document,
                            SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
    // chooseSplitter must leave the stream where it was, which needs mark/reset. Wrapping gives
    // that to streams without it.
    if (!is.markSupported()) {
      is = new BufferedInputStream(is);
    }
    Splitter splitter = chooseSplitter(is, id, mimeType, size, config);
    if (splitter == null) {
      return false;
    }
    splitter.splitContainer(id, document, is, callback, config);
    return true;
  }

  /**
   * The first splitter that takes the stream, or null; the stream is left where it was.
   */
  public Splitter chooseSplitter(InputStream is, String id, String mimeType, long size,
                                 ContainerSplitterConfig config) throws IOException {
    // A non-empty config list replaces the defaults entirely; it does not add to them.
    List<String> names = config.getSplitters().isEmpty() ? DEFAULT_SPLITTERS : config.getSplitters();
    for (String name : names) {
      Splitter splitter = splitters.get(name);
      if (splitter == null) {
        // An unknown name fails the call. A name after the splitter that takes the stream is never
        // looked up, so it is not checked.
        throw new IllegalArgumentException("Unknown splitter '" + name + "', known: " + splitters.keySet());
      }
      if (splitter.shouldSplit(is, id, mimeType, size, config)) {
        return splitter;
      }
    }
    // maybeSplit answers false for this.
    return null;
  }
}
