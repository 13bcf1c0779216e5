/*
 * Receives, through write, the documents a splitter passes on.
 */
package com.ixsadex.apollo.pipeline.index.stages.split;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public interface SplitterCallback {

    void write(PipelineDocument doc);

}
