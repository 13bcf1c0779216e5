/*
 * Turns on faceting and, for every configured field facet, adds the field to facet.field plus a
 * per-field override for each option that is set. Options are appended rather than replaced, so
 * configuring the same field twice, or a request that already carries these parameters, leads to
 * repeated values.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.FacetStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

/**
 * Configures Solr facet queries using stage config properties.
 */
@Stage
public class SolrFacetQueryStage extends QueryStage<FacetStageConfig> {

  @Override
  public QueryRequestAndResponse process(final PipelineContext context, final FacetStageConfig stageConfig, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
    // facet=true is put as a single value, replacing any facet value the request already had.
    message.request.putSingleParam("facet", "true");

    // Process field facets
    for (FacetStageConfig.FacetFieldConfig fieldConfig : stageConfig.getFieldFacets()) {
      message.request.addParam("facet.field", fieldConfig.field);

      // Each option goes into a field-scoped key f.<field>.facet.<option>; for example, a field
      // category with limit 10 adds f.category.facet.limit=10, and null options are skipped so
      // Solr's defaults apply.
      if (fieldConfig.prefix != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.prefix", fieldConfig.prefix);
      }

      if (fieldConfig.sort != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.sort", fieldConfig.sort);
      }

      if (fieldConfig.limit != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.limit", fieldConfig.limit.toString());
      }

      if (fieldConfig.offset != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.offset", fieldConfig.offset.toString());
      }

      if (fieldConfig.minCount != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.mincount", fieldConfig.minCount.toString());
      }

      if (fieldConfig.missing != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.missing", fieldConfig.missing.toString());
      }

      if (fieldConfig.method != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.method", fieldConfig.method);
      }

      // Numeric and boolean options are sent through toString, so each value reaches the request
      // as its plain text form.
      if (fieldConfig.enumCacheMinDf != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.enum.cache.minDf", fieldConfig.enumCacheMinDf.toString());
      }

      if (fieldConfig.threads != null) {
        message.request.addParam("f." + fieldConfig.field + ".facet.threads", fieldConfig.threads.toString());
      }
    }

    return message;
  }

  public Class<FacetStageConfig> getStageConfigClass() {
    return FacetStageConfig.class;
  }

}
