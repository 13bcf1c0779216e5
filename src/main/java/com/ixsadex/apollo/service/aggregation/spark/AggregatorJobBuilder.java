/*
 * Builds an AggregatorSparkJob from an AggregatorJobConfig. buildSparkJob first normalizes the
 * aggregation type and resolves the aggregator name through retrieveAggregatorImpl. It writes the
 * resolved names and a default output collection back into the config, creates the output and
 * optional rollup pipeline writers, and picks the aggregation time. The collaborators come in
 * through constructor injection and are only read afterwards.
 */
package com.ixsadex.apollo.service.aggregation.spark;

import com.google.inject.Inject;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.ServiceProviderCacheComponent;
import com.ixsadex.apollo.resources.SignalAggregatorResource;
import com.ixsadex.apollo.service.aggregation.AggregatorFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.service.aggregation.AggregatorSparkJob;
import com.ixsadex.spark.SparkJob;
import com.ixsadex.spark.SparkJobBuilder;
import com.ixsadex.spark.SparkPipelineWriter;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for constructing an AggregatorSparkJob
 */
@Name("aggregation")
public class AggregatorJobBuilder implements SparkJobBuilder<AggregatorJobConfig> {

  private static final Logger log = LoggerFactory.getLogger(AggregatorJobBuilder.class);
  /**
   * Fallback aggregator name used when no registered aggregator can be resolved.
   */
  private static final String DEFAULT_AGGREGATOR_NAME = "simple";

  private final SearchClusterComponent searchClusterComponent;
  private final ServiceProviderCacheComponent serviceProviderCacheComponent;
  private final AggregatorFactory aggregatorFactory;
  private final ConfigurationComponent configurationComponent;

  @Inject
  public AggregatorJobBuilder(SearchClusterComponent searchClusterComponent,
                              ServiceProviderCacheComponent serviceProviderCacheComponent,
                              AggregatorFactory aggregatorFactory,
                              ConfigurationComponent configurationComponent) {

    this.searchClusterComponent = searchClusterComponent;
    this.serviceProviderCacheComponent = serviceProviderCacheComponent;
    this.aggregatorFactory = aggregatorFactory;
    this.configurationComponent = configurationComponent;
  }

  @Override
  public SparkJob<?, AggregatorJobConfig> buildSparkJob(AggregatorJobConfig config) {
    AggregationType aggregationType = config.getAggregationType();
    // Normalization runs before any parameter is read, so every lookup below sees the normalized
    // aggregation type.
    SignalAggregatorResource.normalizeAggregationType(aggregationType);

    String customAggregator = aggregationType.getParameter("aggregator");
    // Passes rollup=false, so resolution uses the aggregator field rather than rollupAggregator.
    String aggregatorName = retrieveAggregatorImpl(aggregatorFactory, aggregationType, customAggregator, false);
    String aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

    String inputCollectionName = config.getInputCollection();
    // The resolved names are stored on the config itself, so anything that reads the config later,
    // including the job, sees them.
    config.addAdditionalProperty("aggregationName", aggregationName);
    config.addAdditionalProperty("aggregatorName", aggregatorName);

    // Default the output collection to the configured aggregation collection, else the input collection
    if (config.getAggregationType().outputCollection == null) {
      // Writes the chosen collection into the config's AggregationType, which is then used for
      // both writers. The order of preference is an explicit outputCollection, then the
      // aggregation collection configured for the input collection, then the input collection
      // itself.
      config.getAggregationType().outputCollection = configurationComponent.getSolrSignalAggrCollection(inputCollectionName);

      if (config.getAggregationType().outputCollection == null) {
        config.getAggregationType().outputCollection = inputCollectionName;
      }
    }

    ServiceCache serviceCache = serviceProviderCacheComponent.get();
    String outputPipelineName = config.getAggregationType().outputPipeline;
    String outputCollection = config.getAggregationType().outputCollection;
    SparkPipelineWriter pipelineWriter =
        new SparkPipelineWriter(serviceCache, outputPipelineName, outputCollection, 1000);

    // Stays null unless outputRollup is set, and the job receives this null as its rollup writer;
    // when it is set, rollup output goes through rollupPipeline into the same output collection.
    SparkPipelineWriter rollupWriter = null;
    if (config.getAggregationType().outputRollup) {
      rollupWriter = new SparkPipelineWriter(serviceCache, config.getAggregationType().rollupPipeline, outputCollection,
              1000);
    }

    // A "NOW" additional property takes precedence over the config's aggregation time, and the
    // value is cast directly to Long.
    Long now = (Long) config.getAdditionalProperties().get("NOW");
    if (now == null) {
      now = config.getAggregationTime().getTime();
    }

    AggregatorSparkJob aggregatorJob = new AggregatorSparkJob(config,
                                          searchClusterComponent.getSearchCluster(inputCollectionName),
                                                            pipelineWriter, rollupWriter, now);
    return aggregatorJob;
  }

  public Class<AggregatorJobConfig> getConfigClass() {
    return AggregatorJobConfig.class;
  }

  /**
   * Resolution order: a custom "aggregator" parameter, then the rollup or plain aggregator field,
   * then the only signal type when exactly one is listed. If the factory returns no registered
   * name for the chosen candidate, the result falls back to "simple"; a custom parameter that is
   * not registered therefore also ends at "simple" and does not try the other sources.
   */
  private static String retrieveAggregatorImpl(AggregatorFactory aggregatorFactory, AggregationType aggregationType,
                               String customAggregator, boolean rollup) {
    String retType = null;

    if (customAggregator != null) {
      retType = aggregatorFactory.getRegisteredName(customAggregator);
    } else {
      String type = rollup ? aggregationType.rollupAggregator : aggregationType.aggregator;
      if (type == null) {
        // With zero or several signal types there is no candidate, which leads to the default
        // below.
        type = (aggregationType.signalTypes.size() == 1) ?
                aggregationType.signalTypes.get(0) : null;
      }

      if (type != null) {
        retType = aggregatorFactory.getRegisteredName(type);
      }
    }

    if (retType == null) {
      log.warn("Unable to determine aggregator type, using 'simple'.");
      retType = DEFAULT_AGGREGATOR_NAME;
    }

    return retType;
  }

  private static AggregatorJobConfig clone(AggregatorJobConfig template, ObjectMapper objectMapper) throws IOException {
    ObjectNode existing = (ObjectNode) objectMapper.valueToTree(template);
    return objectMapper.readValue(existing, AggregatorJobConfig.class);
  }
}
