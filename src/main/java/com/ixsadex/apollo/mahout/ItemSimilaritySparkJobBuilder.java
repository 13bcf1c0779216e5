/*
 * Creates the item-similarity Spark job from its config: it looks up one search cluster per
 * configured input collection, in the config's order, and makes a pipeline writer for the
 * configured output pipeline and collection.
 */
package com.ixsadex.apollo.mahout;

import com.google.inject.Inject;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkJobBuilder;
import com.ixsadex.spark.SparkPipelineWriter;

import java.util.ArrayList;
import java.util.List;

@Name("item-similarity")
public class ItemSimilaritySparkJobBuilder implements SparkJobBuilder<ItemSimilaritySparkJobConfig> {

  private final ServiceProviderCacheComponent serviceCache;
  protected final SearchClusterComponent searchClusterComponent;

  @Inject
  public ItemSimilaritySparkJobBuilder(ServiceProviderCacheComponent serviceProviderCacheComponent, SearchClusterComponent searchClusterComponent) {
    this.serviceCache = serviceProviderCacheComponent;
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  public SparkJob<?, ItemSimilaritySparkJobConfig> buildSparkJob(ItemSimilaritySparkJobConfig config) {
    // Built in the same order as getInputProperties, since the job pairs each input entry with the
    // cluster at the same index.
    List<SearchCluster> inputSearchClusters = new ArrayList<>(config.getInputProperties().size());
    for (ItemSimilaritySparkJobConfig.InputSolrProperties properties : config.getInputProperties()) {
      inputSearchClusters.add(searchClusterComponent.getSearchCluster(properties.getCollection()));
    }
    // Created once and handed to the job, which writes through it from every partition and commits
    // it at the end.
    SparkPipelineWriter pipelineWriter = new SparkPipelineWriter(serviceCache.get(), config.getOutputProperties().getPipelineName(),
                                                                 config.getOutputProperties().getCollection(), 1000);
    return new ItemSimilaritySparkJob(config, inputSearchClusters, pipelineWriter);
  }

  /**
   * Names the config type this builder accepts.
   */
  public Class<ItemSimilaritySparkJobConfig> getConfigClass() {
    return ItemSimilaritySparkJobConfig.class;
  }
}
