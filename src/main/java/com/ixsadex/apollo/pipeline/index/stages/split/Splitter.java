/*
 * Base for splitters that break a container stream into documents. shouldSplit asks the subclass,
 * on a rewound stream, whether to split, and splitContainer is then handed a SplitterCallback to
 * pass the documents on.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;

public abstract class Splitter {

    protected String name;

    protected Splitter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean shouldSplit(InputStream is, String id, String mimeType, long size,
                               ContainerSplitterConfig config) throws IOException {
        // Without mark support the head of the stream could not be rewound, so the stream is
        // declined without reading it.
        if (!is.markSupported()) return false;
        // peek at the head of the stream and rewind it afterwards
        is.mark(512);
        // doShouldSplit should read at most 512 bytes, because reading past the mark limit may
        // invalidate it and make reset throw.
        boolean res = doShouldSplit(is, id, mimeType, size, config);
        is.reset();
        return res;
    }

    protected abstract boolean doShouldSplit(InputStream is, String id, String mimeType, long size,
                                            ContainerSplitterConfig config) throws IOException;

    public abstract void splitContainer(String baseId, PipelineDocument currentDocument, InputStream is,
                                        SplitterCallback callback, ContainerSplitterConfig config) throws IOException;

}
