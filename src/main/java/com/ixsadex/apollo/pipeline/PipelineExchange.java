package com.ixsadex.apollo.pipeline;

import java.util.Iterator;

/**
 * Messages going through a pipeline: the current stage reads them with the iterator and writes its
 * output as a collector.
 */
public interface PipelineExchange<M> extends Iterator<M>, PipelineCollector<M> {
}
