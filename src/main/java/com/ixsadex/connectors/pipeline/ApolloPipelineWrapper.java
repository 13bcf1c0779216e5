/*
 * Routes one connector document at a time into a stored index pipeline. doProcess reads the
 * pipeline id, the ConnectorsCallback and an optional field mapping config from the context
 * properties. It resolves the pipeline through the injected cache and runs the field mapping stage
 * locally when a config is given. It then wraps the document in an exchange and sends it through
 * the camel pipeline with the context's request parameters. start resolves the same pipeline
 * before documents flow, so a missing or unknown id fails early. Errors are recorded on the
 * callback as a pipeline error event plus a counter, then rethrown.
 */
package com.ixsadex.connectors.pipeline;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexCamelPipeline;
import com.ixsadex.apollo.pipeline.index.IndexPipelineCache;
import com.ixsadex.apollo.pipeline.index.IndexPipelineExchange;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.transform.FieldMappingStage;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.connectors.datasource.DataSourceUtils;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton(baseClass=PipelineProcessor.class)
public class ApolloPipelineWrapper extends PipelineProcessor {
  private static final Logger LOG = LoggerFactory.getLogger(ApolloPipelineWrapper.class);
  /**
   * The mapping config is passed in on each call rather than held by this instance.
   */
  final FieldMappingStage fieldMapping = new FieldMappingStage();

  private IndexCamelPipeline camel;
  private IndexPipelineCache store;

  @Inject
  public ApolloPipelineWrapper(IndexCamelPipeline camel,
      IndexPipelineCache pipelineStore) {
    super();
    this.camel = camel;
    this.store = pipelineStore;
  }

  /**
   * Replaces the constructor's store once the cache is ready; checkPipeline throws
   * IllegalStateException whenever store is null.
   */
  @WhenReady
  public void init(IndexPipelineCache pipelineStore) {
    this.store = pipelineStore;
  }

  /**
   * A null id, or an id the store does not hold, is reported through onError and then thrown.
   * Failures inside onError are only logged, so the original exception still reaches the caller. A
   * null store throws without any report.
   */
  private Pipeline checkPipeline(String pipelineId, PipelineDocument doc, ConnectorsCallback callback) throws Exception {
    if (pipelineId == null) {
      Exception e = new Exception("Missing pipelineId parameter");
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    }
    
    // Make sure the pipeline ID exists in pipeline store
    if (store == null) {
      throw new IllegalStateException("IndexPipelineResource not yet available.");
    }
    ItemReadStore.ItemAndVersion<Pipeline> pipeline = store.getItem(pipelineId);
    if (!pipeline.isPresent()) {
      Exception e = new Exception("pipelineId='" + pipelineId + "' not found.");
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    }
    return pipeline.get();
  }

  @Override
  protected void doProcess(PipelineDocument doc, PipelineContext ctx) throws Exception {
    // Both properties are cast without a check; callback must be non-null because
    // getPipelineStages is called on it below.
    String pipelineId = (String)ctx.getProperty("pipeline");
    final ConnectorsCallback callback = (ConnectorsCallback)ctx.getProperty("_callback_");
    Pipeline p = checkPipeline(pipelineId, doc, callback);
    FieldMappingConfig fms = (FieldMappingConfig) ctx.getProperty("_initial_mapping_stage_");
    // make sure the pipeline is set up before sending the document to it
    camel.ensurePipeline(p);

    // record the pipeline stages in the callback - useful in presenting metrics
    if (callback.getPipelineStages().isEmpty()) {
      // Double-checked so that concurrent documents sharing one callback build the list once; the
      // outer check skips the lock after it is set. The list holds the mapping stage's type::id
      // first, if any, then each pipeline stage's type::id in pipeline order.
      synchronized (callback) {
        if (callback.getPipelineStages().isEmpty()) {
          List<String> stages = new ArrayList<>();
          if (fms != null) {
            stages.add(StageConfig.getType(fms) + "::" + getId(fms));
          }
          for (StageConfig sc : p.getStages()) {
            stages.add(StageConfig.getType(sc) + "::" + getId(sc));
          }
          callback.setPipelineStages(stages);
        }
      }
    }
    // run the field mapping stage
    if (fms != null) {
      // The mapped document replaces doc, so the exchange and any error report below see the
      // mapped version.
      doc = fieldMapping.process(ctx, fms, doc, callback);
    }
    try {
    IndexPipelineExchange ex = new IndexPipelineExchange(callback, ctx.getMetrics(), new PipelineDocument[] {doc});
    ex.setContext(ctx);

    Map<String, Object> requestParams = DataSourceUtils.getContextParams(ctx);
    camel.sendToPipeline(p, ex, requestParams);
    } catch (Exception e) {
      LOG.warn("Exception processing pipeline document in pipeline " + pipelineId, e);
      try {
        onError(callback, doc, e);
      } catch (Exception e1) {
        LOG.warn("Exception from StageCallback.onError", e1);
      }
      throw e;
    }
  }

  /**
   * A null callback turns reporting into a no-op. The event type and counter name match
   * ConnectorsCallback's pipeline-level errors, so getPipelineStats groups both under pipeline.
   */
  private void onError(ConnectorsCallback callback, PipelineDocument doc, Exception e) {
    if (callback != null) {
      callback.addEvent("pipeline", "error", e, "docId", doc.getId());
      callback.getRegistry().counter("pipeline.errors").inc();
    }
  }
  
  private String getId(StageConfig stageConfig) {
    // use the configured id, otherwise derive an anonymous one from the config's hash code
    if (stageConfig.getId().isPresent()) {
      return stageConfig.getId().get();
    } else {
      // Example: an unnamed config whose hash code is 255 yields anonymous@ff.
      return "anonymous@" + Integer.toHexString(stageConfig.hashCode());
    }
  }

  /**
   * Resolves the pipeline before any document arrives, so no document is passed to the check.
   */
  @Override
  public void start(PipelineContext ctx) throws Exception {
    super.start(ctx);
    String pipelineId = (String)ctx.getProperty("pipeline");
    ConnectorsCallback callback = (ConnectorsCallback)ctx.getProperty("_callback_");
    Pipeline p = checkPipeline(pipelineId, null, callback);
    camel.ensurePipeline(p);
  }
}
