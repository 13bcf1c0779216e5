/*
 * Looks up recommended documents for the requesting user and stores them, weighted by rank, in the
 * pipeline context under the configured result key for later stages to read. process resolves the
 * collection id from the stage config or the context. It acts only when that collection has an
 * enabled "signals" feature, the request does not set disableRecommendations to true, a
 * RecommendationClientResource client is available and a user_id parameter is present. The query
 * message itself is returned unchanged on every path, so the stage's only effect is the context
 * property.
 */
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
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.UserRecommendationStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class UserRecommendationStage extends QueryStage<UserRecommendationStageConfig> {
  private static Logger LOG = LoggerFactory.getLogger(UserRecommendationStage.class);

  private final CollectionComponent collectionComponent;
  private final ClientComponent clientComponent;

  @Inject
  public UserRecommendationStage(CollectionComponent collectionComponent, ClientComponent clientComponent) {
    this.collectionComponent = collectionComponent;
    this.clientComponent = clientComponent;
  }

  @Override
  public QueryRequestAndResponse process(PipelineContext context, UserRecommendationStageConfig config, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    final String collectionId;
    // A collection set in the stage config takes precedence over the pipeline's "collection"
    // context property; with neither, the stage throws instead of running.
    if (config.getCollection() != null) {
      collectionId = config.getCollection();
    } else {
      collectionId = context.getProperty("collection", String.class);
    }
    if (collectionId == null) {
      throw new IllegalStateException("Missing required 'collection' property");
    }
    final Optional<Collection> collectionOptional = collectionComponent.getCollection(collectionId);
    // An unknown collection is not an error here: the message passes through and no result key is
    // written.
    if (!collectionOptional.isPresent()) {
      return message;
    }
    final Collection collection = collectionOptional.get();
    final Optional<Feature> signalsFeatureOpt = collection.getFeature("signals");
    if (signalsFeatureOpt.isPresent() && signalsFeatureOpt.get().enabled) {
      final Integer numRecs = config.getNumRecommendations();
      final String aggrType = config.getAggrType();
      // Boolean.parseBoolean is true only for "true" in any letter case, so an absent parameter
      // (null) or any other value leaves recommendations on.
      boolean disabled = Boolean.parseBoolean(message.request.getFirstParam("disableRecommendations"));
      if (disabled){
        return message;
      }
      LOG.info("StageConfig = " + config.toString());
      Optional<RecommendationClientResource> resourceOptional = clientComponent.getResourceClient(RecommendationClientResource.class);
      // Position weights default to a range from 10.0 down toward 1.0 when the config leaves them
      // unset.
      Double maxWeight = config.getMaxPosWeight();
      if (maxWeight == null) {
        maxWeight = 10.0;
      }
      Double minWeight = config.getMinPosWeight();
      if (minWeight == null) {
        minWeight = 1.0;
      }
      if (resourceOptional.isPresent()) {
        try {
          RecommendationClientResource rc = resourceOptional.get();
          String userId = message.request.getFirstParam("user_id");
          // Without a user there is nothing to look up, but the result key is still set to an
          // empty list, so readers find an empty result rather than a missing property.
          if (userId == null) {
            LOG.info("no userID passed in; cannot retrieve recommendations");
            context.setProperty(config.getResultKey(), Collections.emptyList());
            return message;
          }
          RecommendationResponse<Map<String, Object>> recResponse = rc.getRelatedItems(collectionId, userId, aggrType, numRecs);
          List<DocumentResult> results = new ArrayList<>(recResponse.getItems().size());
          List<Map<String, Object>> items = recResponse.getItems();
          // Only the first returned item is used; with no items (a user without aggregated signals)
          // there are no recommendations, and the result key is set to an empty list.
          if (items.isEmpty()) {
            context.setProperty(config.getResultKey(), results);
            return message;
          }
          Map<String, Object> item = items.get(0);
          String elementID = SolrElement.getElementID(item);
          // The first item is wrapped as a SolrVertex so its related-document field can be read
          // through the graph Element property API.
          Element result = new SolrVertex(item, elementID);
          // The field name is assembled from FieldUtils.DOCIDS; when the item lacks that field,
          // results stays empty and an empty list is stored.
          Object recs = result.getProperty("related_" + FieldUtils.DOCIDS + "_ss");
          if (recs != null) {
            // The value is cast to a collection of document id strings, and its iteration order is
            // the rank order used for weighting.
            java.util.Collection<String> recColl = (java.util.Collection<String>) recs;
            int count = recColl.size();
            int i = 0;
            // With maxWeight 10, minWeight 1 and three ids, the span factor is (10 - 1) + 1 = 10.
            // That gives weights 10 - 10*0/3 = 10, 10 - 10*1/3 ≈ 6.67 and 10 - 10*2/3 ≈ 3.33, and
            // since i starts at 0 the first id always gets exactly maxWeight.
            for (String docId : recColl) {
              //weight decreases from maxWeight with the position in the list
              double weight = maxWeight - (((maxWeight - minWeight) + 1) * ((double) i / (double) count));

              results.add(new DocumentResult(docId, weight));
              i++;
            }
          }
          // put result into context to be picked up
          context.setProperty(config.getResultKey(), results);
        } catch (RESTError restError) {
          // A failed recommendation call is logged and swallowed: the query continues, and the
          // result key is left unset rather than emptied.
          LOG.warn("Could not retrieve recommendations", restError);
        }
      } else {
        // Without a registered client the stage does nothing for this request; the client lookup
        // is repeated on each call to process.
        LOG.debug("Recommendation resource not yet available. Returning message unaltered");
      }
    }
    return message;
  }

  @Override
  public Class<UserRecommendationStageConfig> getStageConfigClass() {
    return UserRecommendationStageConfig.class;
  }
}
