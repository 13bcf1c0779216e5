package com.ixsadex.connectors.datasource;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.DataSourceConstants;
import com.ixsadex.connectors.pipeline.ConnectorsCallback;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The pipeline context of a data source's documents.
 */
public class DataSourceUtils {

  public static final String PIPELINE = "pipeline";
  public static final String CALLBACK = "_callback_";
  public static final String INITIAL_MAPPING_STAGE = "_initial_mapping_stage_";
  public static final String DATA_SOURCE = "datasource";

  /**
   * One mapper is shared by all calls. convertValue does not change its configuration.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private DataSourceUtils() {
  }

  /**
   * A context with the data source's pipeline id ("pipeline"), its collection ("collection"), the
   * data source id ("datasource"), the batch id, the callback ("_callback_", a new one for the
   * data source when null) and, when the data source has an "initial_mapping", its field mapping
   * ("_initial_mapping_stage_").
   */
  public static PipelineContext createContext(String batchId, DataSource ds, ConnectorsCallback callback) {
    // The pipeline is given both to the constructor and as the "pipeline" property.
    PipelineContext ctx = new PipelineContext(ds.getPipeline());
    ctx.setProperty(PIPELINE, ds.getPipeline());
    ctx.setProperty(PipelineContext.COLLECTION_PROPERTY, ds.getCollection());
    ctx.setProperty(DATA_SOURCE, ds.getId());
    ctx.setProperty(DataSourceConstants.BATCH_ID, batchId);
    // A null callback gets a new callback for the data source on each call.
    ctx.setProperty(CALLBACK, callback != null ? callback : new ConnectorsCallback(ds.getId()));
    Object mapping = ds.getProperty(DataSourceConstants.INITIAL_MAPPING);
    // An absent or non-map "initial_mapping" adds no mapping stage.
    if (mapping instanceof Map) {
      // The mapping is copied, so adding "type" leaves the data source's own property untouched.
      Map<String, Object> config = new HashMap<>((Map<String, Object>) mapping);
      // A given type is kept; otherwise "field-mapping" is filled in before conversion.
      if (!config.containsKey("type")) {
        config.put("type", "field-mapping");
      }
      // convertValue throws IllegalArgumentException when the map does not fit FieldMappingConfig.
      ctx.setProperty(INITIAL_MAPPING_STAGE, MAPPER.convertValue(config, FieldMappingConfig.class));
    }
    return ctx;
  }

  /**
   * The request parameters the pipeline gets with the documents of the context: its collection.
   */
  public static Map<String, Object> getContextParams(PipelineContext ctx) {
    Map<String, Object> params = new HashMap<>();
    Object collection = ctx.getProperty(PipelineContext.COLLECTION_PROPERTY);
    // A null collection is left out, so the params can be empty.
    if (collection != null) {
      params.put(PipelineContext.COLLECTION_PROPERTY, collection);
    }
    return params;
  }
}
