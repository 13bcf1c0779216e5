/*
 * Runs a stored aggregation over the documents of a Solr search response and publishes the emitted
 * rows as document results. The response comes from the configured context key, or else from the
 * JSON entity of the main response. A missing, failed or empty response is reported to the
 * callback, and the message is returned unchanged. Each document is fed to an aggregator built
 * from the aggregation definition, and the private Collector keeps every emitted row both as a map
 * and as a DocumentResult. The results, cut to maxRows, go into the context under resultKey, and
 * the rows are added to the response's fusionResponse, which replaces the main response when one
 * exists.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.AggregatingQueryConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.service.aggregation.AggregationStore;
import com.ixsadex.apollo.service.aggregation.AggregatorFactory;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.response.JSONResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stage
public class AggregatingQueryStage extends QueryStage<AggregatingQueryConfig> {
   private final static Logger LOG = LoggerFactory.getLogger(AggregatingQueryStage.class);
  public final static String AGGREGATION_CONTEXT = "_aggregationContext";
  public final static String AGGREGATOR = "_aggregator";
   /**
    * A new Collector is made for each process call and keeps the emitted rows in the order they
    * arrive, in two parallel lists.
    */
   private static class Collector extends AggregationCollector {
    List<DocumentResult> documentResults = new ArrayList<>();
    List<Map<String,Object>> aggregated = new ArrayList<>();
    PipelineContext pipelineContext;
    AggregatingQueryConfig stageConfig;
     Collector(PipelineContext pipelineContext, AggregationContext aggregationContext) {
      super(aggregationContext);
      this.pipelineContext = pipelineContext;
    }
     /**
      * The document id is taken from doc_id_s and falls back to the aggregation key. weight_d is
      * parsed from its string form, so "3.5" and 3.5 both give 3.5. A value that does not parse is
      * logged and gives an unweighted result, and so does NaN, while infinities are kept.
      */
     @Override protected void doEmit(String key, Aggregatable aggregatable) throws Exception {
      aggregated.add(AggregatableUtils.toMap(aggregatable));
       String docId = (String)aggregatable.getFirstFieldValue("doc_id_s");
      if (docId == null) {
        docId = key;
      }
       Object firstFieldValue = aggregatable.getFirstFieldValue("weight_d");
      if(firstFieldValue == null) {
        documentResults.add(new DocumentResult(docId));
      } else {
        Double weight = null;
        try {
          weight = Double.valueOf(String.valueOf(firstFieldValue));
        } catch (Exception e) {
          LOG.warn("Invalid weight.", e);
        }
        if(weight == null || Double.isNaN(weight)) {
          // exclude special values
          documentResults.add(new DocumentResult(docId));
        } else {
          documentResults.add(new DocumentResult(docId, weight));
        }
      }
    }
     @Override public Aggregatable newInstance() {
      return new MapAggregatable();
    }
     @Override public void finish() throws Exception {
    }
     public List<Map<String, Object>> getAggregated() {
      return aggregated;
    }
     public List<DocumentResult> getDocumentResults() {
      return documentResults;
    }
  }
   /**
    * ObjectMapper can be shared between threads once configured, so one static instance serves
    * every call.
    */
   private static final ObjectMapper mapper = new ObjectMapper();
   private final AggregationStore aggregationStore;
  private final AggregatorFactory aggregatorFactory;
   @Inject
  public AggregatingQueryStage(AggregationStore aggregationStore, AggregatorFactory aggregatorFactory) {
    this.aggregationStore = aggregationStore;
    this.aggregatorFactory = aggregatorFactory;
  }
   @Override public QueryRequestAndResponse process(PipelineContext pipelineContext, AggregatingQueryConfig stageConfig, QueryRequestAndResponse message, StageCallback<QueryRequestAndResponse> callback) throws Exception {
    SearchAPI.SearchResponse searchResponse = null;
    // The context key takes precedence, and the main response is used only when no key is set or
    // the key yields null.
    if (stageConfig.getKey() != null) {
      searchResponse = pipelineContext.getProperty(stageConfig.getKey(), SearchAPI.SearchResponse.class);
    }
    if (searchResponse == null) {
      // try the main response object
      if (!message.response.isPresent()) {
        callback.report(message, "skip.no.response", this, pipelineContext, stageConfig);
        return message;
      }
      final Object entity = message.response.get().initialEntity;
      if (entity == null) {
        callback.report(message, "skip.no.response.entity", this, pipelineContext, stageConfig);
        return message;
      } else if (!(entity instanceof JSONResponse)) {
        callback.report(message, "skip.invalid.response.format." + entity.getClass().getSimpleName(), this, pipelineContext, stageConfig);
        return message;
      }
      // The entity's string form is parsed as JSON into the search response model.
      searchResponse = mapper.readValue(entity.toString(), SearchAPI.SearchResponse.class);
    }
    // readValue can still return null, for example for a JSON "null" body.
    if (searchResponse == null) {
      callback.report(message, "skip.no.response", this, pipelineContext, stageConfig);
      return message;
    }
    // A non-zero status marks a Solr error, and the status is put into the event name, for example
    // "skip.invalid.status.400".
    if (searchResponse.responseHeader.status != 0) {
      LOG.warn("Invalid status '" + searchResponse.responseHeader.status + "' found in Solr response.");
      callback.report(message, "skip.invalid.status." + searchResponse.responseHeader.status, this, pipelineContext, stageConfig);
      return message;
    }
    final SearchAPI.SearchResponse.Response response = searchResponse.response;
    if (response.numFound < 1) {
      LOG.warn("Zero documents found in the Solr result");
      callback.report(message, "skip.no.results", this, pipelineContext, stageConfig);
      return message;
    }
     final List<Map<String,Object>> documents = response.docs;
     // create aggregation
    AggregationContext aggregationContext = new AggregationContext();
    // initAggregator stores the aggregation type on aggregationContext, which must happen before
    // getAggregationType is read below.
    EventAggregator aggregator = initAggregator(stageConfig, aggregationContext);
    if (aggregator == null) {
      callback.report(message, "skip.no.aggregator", this, pipelineContext, stageConfig);
      return message;
    }
    // The collector must be registered on the context before any event is processed, or the
    // emitted rows would not reach it.
    Collector collector = new Collector(pipelineContext, aggregationContext);
    aggregationContext.setCollector(collector);
    // build the grouping tuple from each document's first field values and feed it to the aggregator
    Map<String,Object> eventTuple = new HashMap<>();
    AggregationType aggregation = aggregationContext.getAggregationType();
    for (Map<String, Object> document : documents) {
      MapAggregatable mapAggregatable = new MapAggregatable(document);
      // One tuple map is reused for every document, so it is cleared to keep the previous
      // document's grouping values from carrying over.
      eventTuple.clear();
      for (String field : aggregation.groupingFields) {
        eventTuple.put(field, mapAggregatable.getFirstFieldValue(field));
      }
      aggregator.processEvent(eventTuple, mapAggregatable);
    }
    // The results are read only after finish, since rows may still be emitted while the aggregator
    // completes.
    aggregator.finish();
    List<DocumentResult> documentResults = collector.getDocumentResults();
    // Example: with maxRows 10 and 25 results, the first 10 are stored as a subList view of the
    // collector's list. With exactly 10 results, the else branch stores the whole list as a view.
    if(documentResults.size() < stageConfig.getMaxRows()){
      pipelineContext.setProperty(stageConfig.getResultKey(), documentResults);
    }  else {
      pipelineContext.setProperty(stageConfig.getResultKey(), documentResults.subList(0, stageConfig.getMaxRows()));
    }
     if (searchResponse.fusionResponse == null) {
      searchResponse.fusionResponse = new HashMap<>();
    }
     searchResponse.fusionResponse.put(stageConfig.getResultKey(), collector.getAggregated());
    // The whole response, including the new fusionResponse entry, is converted back into a map
    // tree so that it can be wrapped as a JSONResponse.
    Map<String,Object> tree = mapper.convertValue(searchResponse, Map.class);
    JSONResponse jsonResponse = new JSONResponse(tree);
    // With the answer taken from the context and no main response yet, the results stay in the
    // context only.
    if (!message.response.isPresent()) {
      return message;
    }
    // The new message keeps the original headers and total time and replaces only the entity.
    return message.withResponse(message.response.get().headers, jsonResponse, message.totalTime);
  }
   /**
    * Returns null when the aggregation id is blank or unknown to the store, and the caller then
    * skips the stage. Otherwise it fills the context with the type, a random job id and the
    * current time, and registers the new aggregator as a context listener.
    */
   private EventAggregator initAggregator(AggregatingQueryConfig stageConfig, AggregationContext aggregationContext) throws Exception {
    String aggregationId = stageConfig.getAggregationId();
    if ((aggregationId == null || aggregationId.trim().isEmpty())) {
      LOG.warn("Missing aggregation ID in stage config, disabling. StageConfig=" + stageConfig);
      return null;
    }
     final ItemReadStore.ItemAndVersion<AggregationType> item = aggregationStore.getItem(aggregationId);
    if (!item.isPresent()) {
      LOG.warn("Missing aggregation id="+aggregationId+", disabling. StageConfig="+stageConfig);
      // aggregation is not defined, disabling this stage
      return null;
    }
     AggregationType aggregationType = item.get();
     aggregationContext.setAggregationType(aggregationType);
    aggregationContext.setAggregationJobId(UUID.randomUUID().toString());
    aggregationContext.setAggregationTime(System.currentTimeMillis());
     EventAggregator aggregator = aggregatorFactory.create(aggregationType.aggregator, aggregationContext);
    aggregationContext.addListener(aggregator);
    return aggregator;
  }
   @Override public Class<AggregatingQueryConfig> getStageConfigClass() {
    return AggregatingQueryConfig.class;
  }
}
