package com.ixsadex.apollo.service.connectors;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.ixsadex.connectors.DataSourceManager;
import com.ixsadex.connectors.ZKDataSourceManager;
import com.ixsadex.connectors.pipeline.ApolloPipelineWrapper;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.netflix.governator.annotations.AutoBindSingleton;

/**
 * The bindings of the connectors service (com.ixsadex.connectors is not scanned): its data sources
 * in ZooKeeper, and its documents through the program's own index pipelines. The other classes of
 * the service are made as the connectors resource needs them.
 */
@AutoBindSingleton
public class ConnectorsModule extends AbstractModule {

  @Override
  protected void configure() {
    // Unscoped, so each injection gets a new ZKDataSourceManager.
    bind(DataSourceManager.class).to(ZKDataSourceManager.class);
    // One wrapper shared by every user of PipelineProcessor in the injector.
    bind(PipelineProcessor.class).to(ApolloPipelineWrapper.class).in(Scopes.SINGLETON);
  }
}
