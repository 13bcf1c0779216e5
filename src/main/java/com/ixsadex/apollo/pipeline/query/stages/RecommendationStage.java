package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.RecommendationStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recommendation stage for query side. If the signals feature of the collection is enabled, retrieves
 * recommendations for the query and adds a <tt>bq</tt> boost param to the request for each recommended document.
 * Whether the signals feature is enabled is checked when the query is executed.
 * <p>
 * Recommendations can be disabled per query with the <tt>disableRecommendations</tt> param, and filtered with
 * <tt>lw.rec.fq</tt> params, which are removed from the request afterwards.
 * </p>
 */
@Stage
public class RecommendationStage extends QueryStage<RecommendationStageConfig> {

  private static Logger LOG = LoggerFactory.getLogger(RecommendationStage.class);

  private final CollectionComponent collectionComponent;
  private final ClientComponent clientComponent;

  @Inject
  public RecommendationStage(CollectionComponent collectionComponent, ClientComponent clientComponent) {
    this.collectionComponent = collectionComponent;
    this.clientComponent = clientComponent;
  }

  /**
   * The collection property is required and its absence throws. Recommendations are skipped,
   * leaving the message as is, when the collection is unknown, signals are off, or the query
   * disables them.
   */
  @Override
  public QueryRequestAndResponse process(PipelineContext context, RecommendationStageConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {

    String collectionId = context.getProperty("collection", String.class);
    if (collectionId == null) {
      throw new IllegalStateException("Missing required 'collection' property");
    }


    Optional<Collection> collectionOptional = collectionComponent.getCollection(collectionId);
    if (!collectionOptional.isPresent()) {
      return message;
    }

    Collection collection = collectionOptional.get();

    Optional<Feature> signalsFeature = collection.getFeature("signals");
    if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
      return message;
    }

    Integer numRecs = stageConfig.getNumRecommendations();
    Integer numSignals = stageConfig.getNumSignals();
    String aggrType = stageConfig.getAggrType();

    // allow per-query disable of recommendations
    boolean disabled = Boolean.parseBoolean(message.request.getFirstParam("disableRecommendations"));
    if (disabled) {
      return message;
    }

    LOG.info("StageConfig = " + stageConfig.toString());

    final Optional<RecommendationClientResource> maybeResource = clientComponent.getResourceClient(RecommendationClientResource.class);
    if (maybeResource.isPresent()) {
      try {

        RecommendationClientResource resource = maybeResource.get();

        // allow an override of any filter queries used for filtering recommendations
        java.util.Collection<String> fqs = message.request.getParam("lw.rec.fq");

        // No lw.rec.fq params are passed as null rather than as an empty list.
        List<String> facetQueries = fqs.isEmpty() ? null : new ArrayList<>(fqs);

        RecommendationResponse<DocumentResult> recResponse = resource.getItemsForQuery(collectionId, message.request.getFirstParam("q"), numRecs, facetQueries, numSignals, aggrType, null);
        for (DocumentResult doc : recResponse.getItems()) {
          // Each recommended document adds a boost query. For example boost field "id", doc "a:b"
          // and weight 2.0 give "id:a\:b^2.0"; the doc id is escaped so its special characters do
          // not break the query syntax.
          message.request.addParam("bq", stageConfig.getBoostId() + ":" + ClientUtils.escapeQueryChars(doc.getDocId()) + "^" + doc.getWeight());
        }

        // the recommendation filter params are not passed on
        message.request.removeParam("lw.rec.fq");
        return message;

      } catch (RESTError e) {

        LOG.warn("Could not retrieve recommendations", e);
      }
    } else {

      LOG.debug("Recommendation resource not yet available. Returning message unaltered");
    }

    return message;
  }

  @Override
  public Class<RecommendationStageConfig> getStageConfigClass() {

    return RecommendationStageConfig.class;
  }
}
