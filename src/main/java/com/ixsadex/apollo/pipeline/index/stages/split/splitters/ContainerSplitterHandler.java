/*
 * Turns each embedded resource that Tika reports into a child document for the splitter callback,
 * built from the container when one is given and carrying the id url#filename.
 */
package com.ixsadex.apollo.pipeline.index.stages.split.splitters;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.split.SplitterCallback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContainerSplitterHandler implements EmbeddedResourceHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitterHandler.class);
  private PipelineDocument container;
  private String url;
  private SplitterCallback callback;

  public ContainerSplitterHandler(String url, PipelineDocument container, SplitterCallback callback) {
    this.url = url;
    this.callback = callback;
    this.container = container;
  }

  @Override
  public void handle(String filename, MediaType mediaType, InputStream stream) {
    // Without a container the child starts empty; the id always uses the url given to the
    // constructor, for example mail.mbox#part1.
    PipelineDocument doc = container != null ? new PipelineDocument(container) : new PipelineDocument();
    doc.setId(url + "#" + filename);
    doc.addField("filename", filename, "creator", "ContainerSplitter");
    doc.addField("MediaType", mediaType.toString(), "creator", "ContainerSplitter");

    try {
      byte[] content = IOUtils.toByteArray(stream);
      // the stream is read once, so the mbox body is taken from the same bytes as the content
      if (mediaType.getBaseType().equals(MediaType.application("mbox"))) {
        doc.addField("body", new String(content, StandardCharsets.UTF_8));
      }
      doc.setContent(content);
    } catch (IOException e) {
      LOG.warn("Exception while setting document content", e);
    }

    callback.write(doc);
  }

}
