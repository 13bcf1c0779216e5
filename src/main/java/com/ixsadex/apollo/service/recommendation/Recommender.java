/*
 * Builds recommendations for one seed item: it fetches the seed document from Solr, asks its
 * EntityGraph for ranked related entities per target field, and writes them into the seed document
 * itself. For each target field the document gains the entities, their frequencies as weights and,
 * for fields without "url" in the name, Solr query URLs for the related records. Aggregator fields
 * are then removed and list fields are cut to maxElementsPerField. The document is returned alone
 * in a list, or wrapped in a RecommendationResponse.
 */
package com.ixsadex.apollo.service.recommendation;

import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.common.recommendation.SolrResult;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.service.recommendation.graphs.EntityGraph;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Recommender {

  /**
   * Passing this as maxElementsPerField turns off trimming in enforceMaxElementsPerField.
   */
  public static final int UNLIMITED_ITEMS = -1;
  private static final Logger LOG = LoggerFactory.getLogger(Recommender.class);
  private static final boolean GET_TITLES = false;

  private EntityGraph entityGraph = new EntityGraph();

  public List<SolrResult> getRelatedItems(String seedItem, String itemType, String collection, int maxElementsPerField, SolrSearch solrSearch, String solrQueryUrl)
      throws RESTError {

    List<SolrResult> relatedItems = new ArrayList<>();

    List<String> ids = new ArrayList<String>();
    ids.add(seedItem);
    // Only the first document found is used; a null or empty lookup yields an empty list, so the
    // result holds zero or one document.
    List<SolrResult> seedItemResults = solrSearch.getDocsByID(collection, ids, itemType);
    if(null == seedItemResults || seedItemResults.size() <= 0) {
      return relatedItems;
    }

    SolrResult seedResult = seedItemResults.get(0);
    if(null != seedResult) {
      SolrResult recommendationResult = getRecommendationResult(seedItem, seedResult, collection, maxElementsPerField, solrSearch, solrQueryUrl);
      relatedItems.add(recommendationResult);
    }

    return relatedItems;
  }

  protected RecommendationResponse<SolrResult> getRelatedItemsResponse(List<SolrResult> relatedItems) {

    RecommendationResponse<SolrResult> response = new RecommendationResponse<SolrResult>();

    ResponseHeader responseHeader = new ResponseHeader();
    // The header carries no query parameters for these responses.
    responseHeader.setQueryParams(null);
    response.setResponseHeader(responseHeader);

    // response docs
    response.setDocResults(relatedItems);

    return response;
  }

  public RecommendationResponse<SolrResult> getRelatedItemsResponse(String seedItem, String itemType, String collection, int maxElementsPerField,
                                                      SolrSearch solrSearch, String solrQueryUrl)
      throws RESTError {

    List<SolrResult> relatedItems = getRelatedItems(seedItem, itemType, collection, maxElementsPerField, solrSearch, solrQueryUrl);
    if(null == relatedItems) {
      relatedItems = new ArrayList<>();
    }

    return getRelatedItemsResponse(relatedItems);
  }

  private SolrResult getRecommendationResult(String seedItem, SolrResult seedResult, String collection, int maxElementsPerField,
                                               SolrSearch solrSearch, String solrQueryUrl) throws RESTError {

    // No copy is made: the seed document is filled in place, so the caller's seedResult changes
    // too.
    SolrResult recommendationResult = seedResult;
    Map<String, List<EntityFrequency>> relationsMap = entityGraph.getRelationsMap(seedItem, seedResult, collection, solrSearch);

    for (Map.Entry<String, List<EntityFrequency>> entry : relationsMap.entrySet()) {
      String targetField = entry.getKey();
      // Do not add url_s to recommendations
      if(targetField.equals("url_s")) {
        continue;
      }

      List<EntityFrequency> mergedEntitiesFrequencies = entry.getValue();

      // Entities and frequencies are both cut to maxElementsPerField from the same list, so
      // position i of the weights field belongs to position i of the entities field.
      List<String> mergedEntities = EntityFrequency.getEntities(mergedEntitiesFrequencies, maxElementsPerField);
      if(null == mergedEntities || mergedEntities.isEmpty()) {
        continue;  // just in case the entity list is empty
      }

      String recommendationsFieldName = FieldUtils.getRelatedFieldName(targetField);
      if(null == recommendationsFieldName || recommendationsFieldName.equals("")) {
        LOG.warn("Unable to get valid recommendations field name for target field: " + targetField);
        continue;
      }

      recommendationResult.put(recommendationsFieldName, mergedEntities);

      // add weights into the document
      List<Integer> mergedFrequencies = EntityFrequency.getFrequencies(mergedEntitiesFrequencies, maxElementsPerField);
      String recommendationsWeightsFieldName = FieldUtils.getWeightsFieldName(recommendationsFieldName);
      recommendationResult.put(recommendationsWeightsFieldName, mergedFrequencies);

      // Record URLs are built only for target fields without "url" in the name in any case, and
      // from the full untrimmed list; enforceMaxElementsPerField trims them afterwards.
      if (!targetField.toLowerCase().contains("url")){

        // Add found related records
        // Fill in additional fields for entity and queries field
        List<String> SolrRecordURLs = getRecordURLs(mergedEntitiesFrequencies, targetField, solrQueryUrl);
        String recordsFieldName = FieldUtils.getRecordsFieldName(recommendationsFieldName);
        recommendationResult.put(recordsFieldName, SolrRecordURLs);
      }
    }

    // Stripping edits the document in place, while trimming builds a new result unless
    // maxElementsPerField is UNLIMITED_ITEMS.
    recommendationResult = stripAggregatorFields(recommendationResult);
    recommendationResult = enforceMaxElementsPerField(recommendationResult, maxElementsPerField);
    return recommendationResult;
  }

  public SolrResult stripAggregatorFields(SolrResult solrResult) {
    for(String aggregatorField : SignalConstants.aggregatorFields) {
      solrResult.removeField(aggregatorField);
    }

    return solrResult;
  }

  /**
   * Enforce maximum number of elements per list-valued field.
   */
  public SolrResult enforceMaxElementsPerField(SolrResult solrResult, int maxElementsPerField) {

    if(maxElementsPerField == UNLIMITED_ITEMS) {
      // "unlimited" items
      return solrResult;
    }

    // A new result is built, so the input's field map is left unchanged.
    SolrResult processedresult = new SolrResult();

    Map<String, Object> fields = solrResult.getFields();

    for(Map.Entry<String, Object> entry : fields.entrySet()) {

      String key = entry.getKey().toString();
      Object value = entry.getValue();

      if(value instanceof List) {

        List list = (List) value;
        // Example: with a limit of 3 a five-element list keeps its first three entries, and a
        // limit of 0 empties every list; subList returns a view, so a trimmed list shares storage
        // with the input list.
        if(list.size() > maxElementsPerField) {
          list = list.subList(0, maxElementsPerField);
        }
        processedresult.put(key, list);
      }
      else {
        processedresult.put(key, value);
      }
    }

    return processedresult;
  }

  /**
   * Example: for a target field of type "query" and the entity "red shoes", the URL is
   * solrQueryURL followed by "query_orig_s:red+shoes"; other fields use "entity_id_s:". There is
   * one URL per entity, in list order.
   */
  public static List<String> getRecordURLs(List<EntityFrequency> entityFrequencies, String targetField, String solrQueryURL){
    List<String> entities = new ArrayList<>();
    String queryField = "entity_id_s:";
    String rawType = FieldUtils.getTypeFromField(targetField);
    if(null != rawType && rawType.equals("query")) {
      queryField = "query_orig_s:";
    }

    String solrPrefix = solrQueryURL + queryField;

    if(null != entityFrequencies && entityFrequencies.size() > 0) {
      int numElements = entityFrequencies.size();
      for(int i = 0; i < numElements; i++) {
        EntityFrequency entityFrequency = entityFrequencies.get(i);
        String entity = entityFrequency.getEntity().toString();
        try {
          // Encoding uses the platform default charset; if that charset is reported unsupported,
          // the raw entity is kept and only a warning is logged.
          entity = URLEncoder.encode(entity, Charset.defaultCharset().toString());
        } catch (UnsupportedEncodingException exception) {
          LOG.warn(exception.toString());
        }
        entities.add(solrPrefix + entity);
      }
    }

    return entities;
  }
}
