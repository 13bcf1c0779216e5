package com.ixsadex.apollo.pipeline.index.stages.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.pipeline.index.stages.split.splitters.ArchiveSplitter;
import com.ixsadex.apollo.pipeline.index.stages.split.splitters.BinarySplitter;
import com.ixsadex.apollo.pipeline.index.stages.split.splitters.CsvSplitter;
import com.ixsadex.apollo.pipeline.index.stages.split.splitters.TextSplitter;
import com.ixsadex.apollo.pipeline.index.stages.split.splitters.TikaSplitter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Which splitter takes a container: by its name or detected content type, in the order of the
 * config's splitters (archive, tika, csv, text without any).
 */
public class SplitterChoiceTest {

  /**
   * A set: the order of asking comes from the config, not from here.
   */
  private static final ContainerSplitter SPLITTER = new ContainerSplitter(new HashSet<Splitter>(Arrays.asList(
      new ArchiveSplitter(), new TikaSplitter(), new CsvSplitter(), new TextSplitter(), new BinarySplitter())));

  private static final byte[] MBOX = "From ann@example.com Mon Jan  4 10:00:00 2016\nSubject: one\n\nfirst mail\n"
      .getBytes(StandardCharsets.US_ASCII);
  private static final byte[] TEXT = "just some lines\nof plain text\n".getBytes(StandardCharsets.US_ASCII);
  /**
   * Zero and high bytes, so no detector takes it for text.
   */
  private static final byte[] BINARY = {0, 1, 2, (byte) 0xff, (byte) 0xfe, 0, 7, 9, 0, (byte) 0x80, 3, 0};

  /** The name of the splitter chosen for the content under the id, or "none". */
  private static String choose(String id, byte[] content, String splitters) throws Exception {
    ContainerSplitterConfig config = new ContainerSplitterConfig();
    if (splitters != null) {
      config.setAdditionalProperty(ContainerSplitterConfig.SPLITTERS, splitters);
    }
    InputStream in = new BufferedInputStream(new ByteArrayInputStream(content));
    Splitter chosen = SPLITTER.chooseSplitter(in, id, null, -1, config);
    // the stream is left for the chosen splitter to read from its start
    assertEquals(content[0] & 0xff, in.read());
    return chosen == null ? "none" : chosen.getName();
  }

  @Test
  public void theDefaultOrderChoosesByNameThenByDetectedType() throws Exception {
    assertEquals("archive", choose("x.zip", BINARY, null));
    // A directory in the id and an upper-case extension still count.
    assertEquals("archive", choose("dir/X.TAR", BINARY, null));
    assertEquals("tika", choose("mail.mbox", MBOX, null));
    // Tika knows an mbox by its name only: without it, it is text
    assertEquals("text", choose("inbox", MBOX, null));
    assertEquals("csv", choose("people.csv", TEXT, null));
    // Tab-separated files go to csv too.
    assertEquals("csv", choose("people.tsv", TEXT, null));
    // A .log name means text, whatever the bytes.
    assertEquals("text", choose("server.log", BINARY, null));
    // text is known by its content too, other bytes are no container
    assertEquals("text", choose("readme", TEXT, null));
    // Binary bytes under an unknown name: no default splitter takes them.
    assertEquals("none", choose("data.bin", BINARY, null));
  }

  @Test
  public void namedSplittersAreAskedInTheirOrderAndBinaryTakesAnything() throws Exception {
    assertEquals("binary", choose("data.bin", BINARY, "binary"));
    // The first named splitter that accepts wins: binary, asked before archive, takes the zip.
    assertEquals("binary", choose("x.zip", BINARY, "binary, archive"));
    assertEquals("archive", choose("x.zip", BINARY, "archive,binary"));
    // Names may be separated by commas, spaces or both.
    assertEquals("tika", choose("mail.mbox", MBOX, "text tika"));
    // Only named splitters are asked: csv is not, though the name fits.
    assertEquals("none", choose("people.csv", TEXT, "archive"));
    // names after the first taker are not asked
    assertEquals("archive", choose("x.zip", BINARY, "archive,nosuch"));
    try {
      // An unknown name fails when it is reached, and the message names it.
      choose("data.bin", BINARY, "nosuch");
      fail("an unknown splitter was accepted");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
    }
  }
}
