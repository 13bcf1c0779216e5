/*
 * Splits archive files into one document per file entry. An input qualifies only when its id ends
 * in a known archive extension and its size, if known, is above the configured minimum. Each
 * non-directory entry becomes a new document, built from the container when one is given, with the
 * entry's bytes as content.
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
import java.util.List;
import java.util.Locale;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.poi.util.IOUtils;

@AutoBindSingleton(multiple = true, baseClass = Splitter.class)
public class ArchiveSplitter extends Splitter {

  private static final List<String> extensions = Arrays.asList(
      ".zip", ".tar", ".ar", ".arj", ".jar",
      ".war", ".ear", ".cpio", ".7z", ".dump"
  );

  public ArchiveSplitter() {
    super("archive");
  }

  /**
   * Example: with a minimum of 1000, a size of 500 returns false, while a size of -1 skips the
   * size test and leaves the decision to the extension.
   */
  protected boolean doShouldSplit(InputStream is, String id, String mimeType, long size, ContainerSplitterConfig config) throws IOException {
    // don't split if not larger than the configured minimum archive size
    if ((size >= 0 && size <= config.getArchiveMinSize())) {
      return false;
    }
    return isArchive(id);
  }

  /**
   * Matching is by suffix after lowercasing, so DATA.ZIP qualifies but backup.tar.gz does not,
   * since .gz is not listed.
   */
  private boolean isArchive(String id) {
    id = id.toLowerCase(Locale.US);
    for (String ext : extensions) {
      if (id.endsWith(ext)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void splitContainer(String id, PipelineDocument container, InputStream is, SplitterCallback callback, ContainerSplitterConfig config) throws IOException {
    ArchiveEntry entry;
    ArchiveInputStream in = null;
    try {
      in = new ArchiveStreamFactory().createArchiveInputStream(is);
    } catch (Exception e) {
      // The format is detected from the stream's content, and any failure to open it becomes an
      // IOException naming the document id.
      throw new IOException("Unrecognized archive format in " + id, e);
    }
    while ((entry = in.getNextEntry()) != null) {
      if (entry.isDirectory()) {
        continue;
      }
      String name = entry.getName();
      // Doubled slashes in entry names are collapsed, so a//b.txt in docs.zip gives the child id
      // docs.zip#a/b.txt.
      name = name.replaceAll("//", "/");
      // get related things we can put into doc

      long size = entry.getSize();
      // Reading the archive stream here yields only the current entry's bytes; the size taken from
      // the entry header can be -1 when the archive does not record it.
      byte[] content = IOUtils.toByteArray(in);
      PipelineDocument doc = container != null ? new PipelineDocument(container) : new PipelineDocument();
      doc.setId(id + "#" + name);
      doc.setContent(content);
      doc.addField("Content-Length", String.valueOf(size), "creator", "ContainerSplitter");
      doc.addField("container", id);
      // The Content-Type taken from the container is removed so the child does not keep the
      // archive's type.
      doc.removeFields("Content-Type");
      callback.write(doc);
    }
    in.close();
  }
}
