/*
 * Adds negative filter queries for every rule whose keyword matches the configured query
 * parameter. Each matched rule adds one fq per blocked value, which excludes documents whose rule
 * field holds that value. A missing parameter leaves the request unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.BlockStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.solr.Utils;

import java.util.Collection;

/**
 * BlockQuery stage adds filter queries that exclude the configured values of matching rules
 */
@Stage
public class BlockQueryStage extends AbstractMatchableStage<BlockStageConfig> {

    /**
     * The leading minus negates the field query. For example, field brand and value acme give
     * -{!field f='brand' v='acme'}.
     */
    public static final String BLOCK_FORMAT = "-{!field f='%s' v='%s'}";

    @Override
    public QueryRequestAndResponse process(final PipelineContext context, final BlockStageConfig stageConfig, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
        final Optional<String> queryParam = getQueryParam(message, stageConfig);
        if (!queryParam.isPresent()) {
            return message;
        }
        final String q = queryParam.get();

        // The matches arrive sorted by the comparator, so the filters are added in rule order.
        final Collection<BlockStageConfig.BlockRule> matchedRules = collectMatches(q, stageConfig.getRules());
        for (final BlockStageConfig.BlockRule rule : matchedRules) {
            addBlocks(message, rule);
        }
        return message;
    }

    protected void addBlocks(QueryRequestAndResponse message, BlockStageConfig.BlockRule rule) {
        for (final String block : rule.getBlocks()) {
            final String field = rule.getField();
            // The value sits inside single quotes in local params, so its special characters are
            // escaped before formatting.
            final String value = Utils.escapeLocalParamChars(block);
            final String blockFq = String.format(BLOCK_FORMAT, field, value);
            // addParam appends, so earlier fq values are kept, and Solr requires a document to
            // pass every fq.
            message.request.addParam("fq", blockFq);
        }
    }

    @Override
    public Class<BlockStageConfig> getStageConfigClass() {
        return BlockStageConfig.class;
    }
}
