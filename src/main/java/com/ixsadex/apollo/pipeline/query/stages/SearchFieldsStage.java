/*
 * Rewrites the outgoing query request into an eDismax search built from the stage config: it
 * forces the query parser, fills paging and sort only where the request lacks them, appends one qf
 * entry per configured query field and one fl entry per return field, and sets mm when configured.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;

@Stage
public class SearchFieldsStage extends QueryStage<SearchFieldsConfig> {

    @Override
    public QueryRequestAndResponse process(final PipelineContext context, final SearchFieldsConfig stageConfig, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
        // Always use the eDismax query parser since it supports the qf parameter
        message.request.putSingleParam("defType", "edismax");

        // Rows, start and sort use the if-absent put, so a value already on the incoming request
        // wins over the configured one; a null config value leaves the request untouched.
        if (stageConfig.getRows() != null)
            message.request.putSingleParamIfAbsent("rows", stageConfig.getRows().toString());

        if (stageConfig.getStart() != null)
            message.request.putSingleParamIfAbsent("start", stageConfig.getStart().toString());

        if (stageConfig.getSort() != null)
            message.request.putSingleParamIfAbsent("sort", stageConfig.getSort().toString());

        for (SearchFieldsConfig.FieldAndBoost queryField : stageConfig.getQueryFields()) {
            // A field "title" with boost 2.0 yields qf=title^2.0; without a boost the field is
            // sent bare as qf=title.
            if (queryField.getBoost() != null)
                message.request.addParam("qf", queryField.field + "^" + queryField.getBoost());
            else
                message.request.addParam("qf", queryField.field);
        }

        for (String returnField : stageConfig.getReturnFields()) {
            message.request.addParam("fl", returnField);
        }

        if (stageConfig.getMinimumMatch() != null)
            message.request.putSingleParam("mm", stageConfig.getMinimumMatch());

        return message;
    }

    public Class<SearchFieldsConfig> getStageConfigClass() {
        return SearchFieldsConfig.class;
    }

}
