/*
 * Declares the built-in index pipelines and hands them to the abstract base registrar through
 * pipelinesToRegister; it registers no standalone stage configs. The stage configs are shared
 * static constants, so the same objects are reused across pipelines: the two aggregator pipelines
 * and the signals ingest pipeline all end in SIGNALS_SOLR_STAGE. The signals ingest pipeline lists
 * its stages as formatter, then field mapping, then Solr.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.Inject;
import com.ixsadex.apollo.common.AggregatorConstants;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;

@AutoBindSingleton
public class DefaultIndexPipelineRegistrar extends AbstractIndexPipelineRegistrar
{
  /**
   * The single slash-wrapped rule captures the whole field name and moves the field to that name
   * plus "_txt", so "title" becomes "title_txt".
   */
  public static final SolrIndexStageConfig DEFAULT_SOLR_STAGE = new SolrIndexStageConfig("solr-default",
    true,
    null,
    null,
    false,
    new FieldMappingRule("/(^.*)$/", "$1_txt", FieldMappingRule.Operation.MOVE)
  );

  /**
   * Unlike the default stage, this one passes true as the fifth argument and has no mapping rule,
   * so field names reach it as earlier stages left them.
   */
  public static final SolrIndexStageConfig SIGNALS_SOLR_STAGE = new SolrIndexStageConfig("solr-signals",
    true,
    null,
    null,
    true,
    null
  );

  /**
   * The COPY of params.query comes before its MOVE so that both query_s and query_t get the value;
   * after a MOVE there would be nothing left to copy. The final pattern catches any params.* field
   * still present whose name does not end in "_" plus one or two characters: params.color becomes
   * params.color_s, while params.size_i is left alone.
   */
  public static final FieldMappingConfig SIGNALS_INGEST_FIELD_MAPPING_STAGE = new FieldMappingConfig("mapping-signals",
      Arrays.asList(
          new FieldMappingRule("type", "type_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("flag", "flag_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.flag", "flag_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("timestamp", "timestamp_tdt", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.count", "count_i", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.weight", "weight_d", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.query", "query_s", FieldMappingRule.Operation.COPY),
          new FieldMappingRule("params.query", "query_t", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.docId", "doc_id_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.userId", "user_id_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.sessionId", "session_id_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("params.filterQueries", "filters_s", FieldMappingRule.Operation.MOVE),
          new FieldMappingRule("/params\\.(.*)(?<!_.{1,2})$/", "params.$1_s", FieldMappingRule.Operation.MOVE)
      ),
      null
  );

  public static final SignalFormatterConfig SIGNALS_INGEST_FORMATTER_STAGE = new SignalFormatterConfig("ingest-signals", true, null, "general", "en-US");


    private final Pipeline signalsIngestPipeline;
    private final Pipeline aggrDefaultPipeline;
    private final Pipeline aggrRollupPipeline;

  /**
   * The generic "default" pipeline holds only the catch-all Solr stage.
   */
  private final Pipeline defaultPipeline = new Pipeline("default",
    Collections.<StageConfig>singletonList(DEFAULT_SOLR_STAGE)
  );

  @Inject
  public DefaultIndexPipelineRegistrar(final IndexPipelineStore pipelineStore,
                                       final IndexStageConfigStore stageStore,
                                       final ObjectMapper mapper) {
    super(pipelineStore, stageStore, mapper);

    // The formatter runs first, and the signals Solr stage comes last, after field mapping has
    // renamed the fields.
    this.signalsIngestPipeline = new Pipeline(SignalConstants.SIGNALS_INGEST_PIPELINE,
                                              Arrays.<StageConfig>asList(SIGNALS_INGEST_FORMATTER_STAGE, SIGNALS_INGEST_FIELD_MAPPING_STAGE, SIGNALS_SOLR_STAGE));
    this.aggrDefaultPipeline = new Pipeline(AggregatorConstants.AGGREGATOR_DEFAULT_PIPELINE, Arrays.<SolrIndexStageConfig>asList(SIGNALS_SOLR_STAGE));
    this.aggrRollupPipeline = new Pipeline(AggregatorConstants.AGGREGATOR_ROLLUP_PIPELINE, Arrays.<SolrIndexStageConfig>asList(SIGNALS_SOLR_STAGE));
  }

  /**
   * The pipelines carry their stage configs inline, so there is nothing to register separately.
   */
  protected List<? extends StageConfig> stageConfigsToRegister() {
    return Collections.emptyList();
  }

  protected List<Pipeline> pipelinesToRegister() {
    // The list is built on each call, but it always holds the same four pipeline instances created
    // in the constructor.
    return Arrays.asList(defaultPipeline, aggrDefaultPipeline, aggrRollupPipeline, signalsIngestPipeline);
  }
}
