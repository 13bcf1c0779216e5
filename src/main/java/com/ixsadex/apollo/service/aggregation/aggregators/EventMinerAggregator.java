package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.service.aggregation.AggregatorFunctionFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.ixsadex.apollo.service.aggregation.em.events.CooccurrenceMiner;
import com.ixsadex.apollo.service.aggregation.em.events.EventMinerConstants;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.WebAppResourceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This aggregator mines co-occurrence information from event streams.
 * 
 * Each event is passed to a {@link CooccurrenceMiner}, which records per-entity
 * co-occurrence frequencies in an LRU cache, limited by the following settings:
 * 
 * <pre>
 * maxCacheSize         // maximum number of entities kept in the cache
 * maxElementsPerField  // maximum number of elements per co-occurrence field
 * maxSessionTime       // in seconds, default 5 minutes
 * </pre>
 * 
 * Each time an entity is evicted from this cache, a "co-occurrence document" is created
 * from its frequencies and emitted. When the aggregation finishes, documents for all
 * entities remaining in the cache are emitted. Per-key results are discarded.
 */
public class EventMinerAggregator extends EventAggregator implements RemovalListener<CharSequence, Map<CharSequence,EntityFrequency>> {
  
  private static final Logger LOG = LoggerFactory.getLogger(EventMinerAggregator.class);
  
  private long maxSessionTimeInSeconds;

  private int maxElementsPerField;
  
  private int maxLRUCacheSize;

  private List<String> keyFieldNames; // fields that define an entity

  private CooccurrenceMiner cooccurrenceMiner;

  private LoadingCache<CharSequence, Map<CharSequence,EntityFrequency>> entityCooccurrenceMap;
  
  private int numDocumentsEmitted = 0;
  
  private String timestampField;

  private long startTime;
    
  public EventMinerAggregator() {
  }
  
  @Override
  public Aggregatable initializeResult(String key, Map<String,Object> tuple) {    
    return super.initializeResult(key, tuple);
  }

  @Override
  public void init(String name, AggregationContext context,
      AggregatorFunctionFactory factory) {
    
    // Used only to report the elapsed time in finish.
    startTime = System.currentTimeMillis();

    AggregationType aggregationType = context.getAggregationType();

    // define the time differential for event co-occurrence:    
    maxSessionTimeInSeconds = WebAppResourceUtils.getLongParameter(aggregationType, EventMinerConstants.MAX_SESSION_TIME_PARAMETER, EventMinerConstants.DEFAULT_MAX_SESSION_TIME_IN_SECONDS);
    
    // set the sizing for the cooccurrence vector:
    maxElementsPerField = WebAppResourceUtils.getIntegerParameter(aggregationType, EventMinerConstants.MAX_ELEMENTS_PER_FIELD_PARAMETER, EventMinerConstants.DEFAULT_MAX_ELEMENTS_PER_FIELD);

    maxLRUCacheSize = WebAppResourceUtils.getIntegerParameter(aggregationType, EventMinerConstants.MAX_CACHE_SIZE_PARAMETER, EventMinerConstants.DEFAULT_MAX_LRU_CACHE_SIZE);  
    
    // define the keyfields that sets the metric aggregation size:
    keyFieldNames = WebAppResourceUtils.getListParameter(aggregationType, EventMinerConstants.KEY_FIELD_NAMES_PARAMETER, FieldUtils.DEFAULT_KEY_FIELD_NAMES );

    if (aggregationType.getParamMap().containsKey("timestampField")) {
      timestampField = aggregationType.getParameter("timestampField");
    } else {
      timestampField = "timestamp_tdt";
    }
        
    // create a new cooccurrenceMiner with these settings:
    cooccurrenceMiner = new CooccurrenceMiner(timestampField, maxSessionTimeInSeconds, maxElementsPerField, keyFieldNames );
    
    // create new LRU cache from the co-occurrence map that stores the metrics:
    entityCooccurrenceMap = CooccurrenceUtils.getNewCooccurrenceMap( maxLRUCacheSize, this );    

    LOG.info("Key Settings: maxCacheSize: " + maxLRUCacheSize + " " + EventMinerConstants.MAX_ELEMENTS_PER_FIELD_PARAMETER + ": " + maxElementsPerField + " " + EventMinerConstants.MAX_SESSION_TIME_PARAMETER + ": " + maxSessionTimeInSeconds + " seconds.");

    // Called last, after all settings and the cache are ready.
    super.init(name, context, factory);
    
  }

  /**
   * Performs the standard aggregation, then feeds the event to the co-occurrence miner.
   * The per-key result is discarded; output documents come from the co-occurrence cache.
   */
  @Override
  protected void aggregateEvent(String key, Map<String,Object> tuple, Aggregatable result, Aggregatable event) {
    
    super.aggregateEvent(key, tuple, result, event);
    
    // Co-occurrence data lives in the cache, so the per-key result is discarded right after.
    cooccurrenceMiner.processEvent( event, entityCooccurrenceMap );
    
    // output is emitted from the co-occurrence cache, not per key:
    context.discardResult(key);
  }
  
  @Override
  public Map<String,Aggregatable> finishResults() {
    
    // else, we're waiting until finish() is called to output docs:
    context.discardAllResults();
    return Collections.emptyMap();
    
  }
  
  @Override
  public void finish() throws Exception {
    
    // emit all aggregated events before calling the parent's finish method:
    emitAggregatedDocuments();
    
    super.finish();
    
    LOG.info("Total aggregated documents output from this aggregation run: " + numDocumentsEmitted);
    
    // finally - print total time taken to run aggregation on this chunk:
    long elapsedTime = System.currentTimeMillis() - startTime;
    LOG.info("Total time taken for this aggregation run: " + (elapsedTime/1000L) + " seconds");
  }
  
  private void emitAggregatedDocuments() {
    
    LOG.info("Finishing aggregation - already emitted " + numDocumentsEmitted + " aggregated documents from cache during run ...");

    // print statistics for this aggregation run ...
    cooccurrenceMiner.printStatistics( entityCooccurrenceMap.size() );
    
    // for all of the entities in the cooccurrenceSet, derive
    // independent JSON Document objects and emit ...

    for ( Map.Entry<CharSequence, Map<CharSequence, EntityFrequency>> entry: entityCooccurrenceMap.asMap().entrySet() ) {
      // Entities with no frequencies produce no document.
      if ( entry.getValue() == null || entry.getValue().isEmpty() ) {
        continue;        
      }
      
      // else, construct a JSON document that defines the term's
      // affinity ...
      Map<String,Object> jsonMap = CooccurrenceUtils.getJSONDocumentFromEntityMap(entry.getKey(), entry.getValue(), maxElementsPerField );
      if (jsonMap == null || jsonMap.isEmpty()) continue;
      
      emitAggregatedDocument( entry.getKey(), jsonMap );      
    }
    
    // now invalidate the map as it has been completely emitted
    entityCooccurrenceMap.invalidateAll();
    
    LOG.info("Total aggregated documents output from this aggregation run: " + numDocumentsEmitted);

  } 
    
  private void emitAggregatedDocument(CharSequence key, Map<String,Object> document) {
    if ( null == document || document.isEmpty() ) return;
    
    Aggregatable aggregatable = context.getCollector().newInstance();
    
    for (Map.Entry<String,Object> entry: document.entrySet()) {
      aggregatable.addField(entry.getKey().toString(), entry.getValue());
    }
  
    finishResult(key.toString(), aggregatable);
    emitResult(key.toString(), aggregatable);
    numDocumentsEmitted++;
    
    // Logs progress every 10000 documents.
    if (numDocumentsEmitted % 10000 == 0) {
      LOG.info("## Emitted " + numDocumentsEmitted + " aggregated co-occurrence documents.");
    }    
   
  }
  
  @Override
  public void onRemoval(RemovalNotification<CharSequence, Map<CharSequence,EntityFrequency>> notification) {
    CharSequence entityKey = notification.getKey();
    
    // explicit invalidation happens after all entries were emitted, so it is ignored.
    if (notification.getCause() == RemovalCause.EXPLICIT) return;
    
    Map<CharSequence,EntityFrequency> entityFrequenciesMap = notification.getValue();
    
    if ( null == entityFrequenciesMap || entityFrequenciesMap.isEmpty() ) return;
    
    Map<String,Object> jsonDocument = CooccurrenceUtils.getJSONDocumentFromEntityMap(entityKey, entityFrequenciesMap, maxElementsPerField);
    
    // emit the aggregated document:
    emitAggregatedDocument( notification.getKey(), jsonDocument );
  }

}
