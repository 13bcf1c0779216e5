package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Pipeline definitions kept as JSON in ZooKeeper under storePath (e.g. "/index-pipelines",
 * "/query-pipelines"), one node per pipeline id.
 */
public class PipelineStore extends ItemStore<Pipeline> {

  public PipelineStore(String storePath, CuratorComponent curator, MetricRegistry metrics, ObjectMapper mapper) {
    // One mapper both reads and writes, so Pipeline's Jackson annotations decide the stored JSON:
    // {"id": ..., "stages": [...]}.
    super(curator, metrics, storePath,
        ItemReaders.newJacksonReader(mapper, Pipeline.class),
        ItemWriters.newJacksonWriter(mapper, Pipeline.class));
  }
}
