/*
 * Tracks how often entities appear together in the same batch and turns those counts into
 * Solr-style JSON documents. A bounded Guava cache maps each entity key to a map from co-occurring
 * entity keys to EntityFrequency counts. updateCooccurrenceCounts fills that cache from one
 * batch's entity map, and getJSONDocumentFromEntityMap later renders one cache entry as a
 * document. Entity keys are split with EntityFrequency.getKeyElements, whose second element is the
 * source field name.
 */
package com.ixsadex.apollo.service.aggregation.em.utils;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CooccurrenceUtils {
  private static final Logger LOG = LoggerFactory.getLogger(CooccurrenceUtils.class);
  private static final String TITLE_SUFFIX = ":title_s";
  /**
   * Matches keys whose text is "null"; such keys are skipped both as the entity and as a
   * co-occurring entity.
   */
  private static final BytesCharSequence NULL = BytesCharSequence.of("null");

  /**
   * Private constructor to ensure that utility class is used statically.
   */
  private CooccurrenceUtils() {}

  /**
   * Retrieve new cooccurrence cache to track of entity cooccurrence statistics using Guava Loading Cache
   * @param maxCacheSize - size of cache
   * @param listener - removal listener notified when an entity cache entry is evicted
   * @return - new cooccurrence cache
   */
  public static LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> getNewCooccurrenceMap(
      int maxCacheSize, RemovalListener<CharSequence, Map<CharSequence, EntityFrequency>> listener) {
    // The loader returns a fresh empty HashMap for an unseen key, so get never yields null and the
    // caller can mutate the returned map in place; once maxCacheSize keys are held, evicted
    // entries are passed to the listener.
    return CacheBuilder.newBuilder()
        .maximumSize(maxCacheSize)
        .removalListener(listener)
        .recordStats()
        .build(
            new CacheLoader<CharSequence, Map<CharSequence, EntityFrequency>>() {
              @Override
              public Map<CharSequence, EntityFrequency> load(CharSequence key) {
                return new HashMap<>();
              }
            });
  }

  /**
   * Update entity cooccurrence statistics
   * @param entityFrequencyMap - incoming entity occurrences extracted from the event batch
   * @param entityCooccurrenceMap - entity cooccurrence cache where statistics are tracked
   */
  public static void updateCooccurrenceCounts(
      Map<CharSequence, EntityFrequency> entityFrequencyMap,
      LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap) {
    for (Map.Entry<CharSequence, EntityFrequency> entry : entityFrequencyMap.entrySet()) {
      // The key must split into at least two elements, because element 1 is read as the field type
      // below.
      CharSequence entityKey = BytesCharSequence.of(entry.getKey());
      if (entityKey == null || entityKey.equals(NULL)) {
        continue;
      }
      List<CharSequence> keyElements = EntityFrequency.getKeyElements(entityKey);
      String type = keyElements.get(1).toString();
      // Only the outer key is filtered on count_i; the inner loop still records count_i keys as
      // co-occurring entities.
      if (type.equals("count_i")) {
        continue;
      }
      Map<CharSequence, EntityFrequency>cooccurringEntitiesMap;
      try {
        cooccurringEntitiesMap = entityCooccurrenceMap.get(entityKey);
      } catch (ExecutionException exception) {
        throw new IllegalStateException(exception);
      }
      // Pairs every key with every other key in the same batch, so with n usable keys each key's
      // map gets n-1 updates; for example, batch {a, b, c} seen twice leaves a's map at b:2, c:2.
      for (Map.Entry<CharSequence, EntityFrequency> mapEntry : entityFrequencyMap.entrySet()) {
        CharSequence adjacentEntityKey = mapEntry.getKey();
        if (adjacentEntityKey==null || adjacentEntityKey.equals(NULL) || adjacentEntityKey.equals(entityKey)) {
          continue;
        }
        if (cooccurringEntitiesMap.containsKey(adjacentEntityKey)) {
          EntityFrequency entityFrequency = cooccurringEntitiesMap.get(adjacentEntityKey);
          entityFrequency.incrementAndGet();
        } else {
          // A first co-occurrence copies entity and type from the batch entry but starts the count
          // at 1 rather than reusing the batch frequency.
          EntityFrequency entityFrequency = mapEntry.getValue();
          EntityFrequency adjacentEntityFrequency
              = new EntityFrequency(entityFrequency.getEntity(), 1, entityFrequency.getType());
          cooccurringEntitiesMap.put(adjacentEntityKey, adjacentEntityFrequency);
        }
      }
    }
  }

  /**
   * Retrieve a JSON representation of an entity's cooccurrence statistics
   * @param entityKey - an entity key of the form "entity-id:source-field-name"
   * @param entityFrequenciesMap - entity cooccurrence statistics
   * @param maxElementsPerField - only take the top maxElementsPerField most frequency cooccurring values
   * @return - JSON Solr document map of entity cooccurrence information
   */
  public static Map<String, Object> getJSONDocumentFromEntityMap(
      CharSequence entityKey, Map<CharSequence, EntityFrequency> entityFrequenciesMap, int maxElementsPerField) {
    // Any early return hands back this map empty or partly filled, so callers receive a map in
    // every case and never null.
    Map<String, Object> jsonDocument = new HashMap<>();
    List<CharSequence> keyElements = EntityFrequency.getKeyElements(entityKey);
    if (keyElements.size() == 2) {
      String entity = keyElements.get(0).toString();
      String type = keyElements.get(1).toString();
      String entityUUID = entity;
      String sourceField = type.trim();
      // Timestamp and count fields get no co-occurrence document.
      if (sourceField.equals("timestamp_tdt") || sourceField.equals("count_i")) {
        return jsonDocument;
      }
      if (sourceField.equals("query_s")) {
        jsonDocument.put("query_orig_s", entity);
        // For queries, the document id comes from QueryUtils.getQueryUUID, and the raw query text
        // is kept in query_orig_s.
        entityUUID = QueryUtils.getQueryUUID(entity.toString());
      }
      if (null != entityUUID && !entityUUID.equals("")) {
        jsonDocument.put("entity_id_s", entityUUID);
        // Stores the untrimmed type, whereas field-name lookups below use the trimmed sourceField.
        jsonDocument.put("entity_type_s", type);
      } else {
        LOG.warn("Unable to generate valid ID for entity key: " + entityKey);
        return jsonDocument;
      }
      EntityFrequency[] entityFrequencies =
          EntityFrequency.getSortedArrayFromCharSequenceMap(entityFrequenciesMap, EntityFrequency.FREQUENCY_ORDER);
      Map<CharSequence, List<EntityFrequency>> cooccurringEntities = new HashMap<>();
      // Organize entities by type
      for (EntityFrequency entityFrequency: entityFrequencies) {
        CharSequence entityType = entityFrequency.getType();
        if (cooccurringEntities.containsKey(entityType)) {
          cooccurringEntities.get(entityType).add(entityFrequency);
        } else {
          List<EntityFrequency> entities = new ArrayList<>(3);
          entities.add(entityFrequency);
          cooccurringEntities.put(entityType, entities);
        }
      }
      // Store entities by type
      for (Map.Entry<CharSequence, List<EntityFrequency>> cooccur : cooccurringEntities.entrySet()) {
        List<EntityFrequency> cooccurringEntityFrequencies = cooccur.getValue();
        String solrFieldName = FieldUtils.getSolrFieldName(cooccur.getKey().toString(), sourceField);
        if (null == solrFieldName || solrFieldName.equals("")) {
          continue;
        }
        // A limit of zero or less keeps every entry; with 5 entries and a limit of 3, only the
        // first 3 in sorted order are kept.
        if (maxElementsPerField > 0 && cooccurringEntityFrequencies.size() > maxElementsPerField) {
          cooccurringEntityFrequencies = cooccurringEntityFrequencies.subList(0, maxElementsPerField);
        }
        if (solrFieldName.endsWith("_ss")) { // multi-valued field, store all entities
          EntityFrequency.storeEntityFrequencies(jsonDocument, solrFieldName, cooccurringEntityFrequencies);
        } else {
          // Single-valued fields store only the first entity of the sorted list.
          jsonDocument.put(solrFieldName, cooccurringEntityFrequencies.get(0).getEntity().toString());
        }
      }
    } else {
      LOG.warn("Invalid key string: " + entityKey);
    }
    return jsonDocument;
  }
}
