package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.PipelineCollector;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An EmbeddedResourceHandler to get a callback for each part of the embedded resources from a container,
 * changing its contents into a Document and collecting it for further processing.
 */
public class ContainerSplitterHandler implements EmbeddedResourceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ContainerSplitterHandler.class);

    private PipelineDocument container;
    private String url;
    private PipelineCollector<PipelineDocument> collector;

    public ContainerSplitterHandler(String url, PipelineDocument container, PipelineCollector<PipelineDocument> collector) {
    	this.url = url;
    	this.collector = collector;
        this.container = container;
    }

    /**
     * Invoked when an attachment or another part of the document
     * is encountered.
     */
    public void handle(
            String filename, MediaType mediaType,
            InputStream stream) {
    	// Each part becomes a copy of the container's fields with id url#filename, where filename
    	// is the name reported by the extractor.
    	PipelineDocument doc = container != null ? new PipelineDocument(container) : new PipelineDocument();
        doc.setId(url + "#" + filename);
        doc.addField("filename", filename, new String[] {"creator", "ContainerSplitter"});
		doc.addField("MediaType", mediaType.toString(), new String[] {"creator", "ContainerSplitter"});
    	try {
            // The whole part is held in memory.
            byte[] content = IOUtils.toByteArray(stream);
            // the stream is read once, so the mbox body is taken from the same bytes as the content
            if (mediaType.getBaseType().equals(MediaType.application("mbox"))) {
                // new String(content) decodes with the platform default charset.
                doc.addField("body", new String(content));
            }
            doc.setContent(content);
        } catch (IOException e) {
            // On a read failure the document is still written, without content.
            LOG.warn("Exception while setting document content", e);
        }
    	this.collector.write(doc);
    }
}
