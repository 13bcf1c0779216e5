/*
 * Adds a multiplicative edismax boost for every configured value of every rule whose keyword
 * matches the configured query parameter. A missing parameter leaves the request unchanged.
 * Otherwise defType is set to edismax after matching, even when no rule matched.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.BoostStageConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.solr.Utils;

import java.util.Collection;

/**
 * BoostQuery stage causes a boost query to be added to the query
 */
@Stage
public class BoostQueryStage extends AbstractMatchableStage<BoostStageConfig> {

    /**
     * map(x,0,0,1,b) yields 1 when the field query scores 0 and b when the field holds the value,
     * so documents without the value keep their score.
     */
    public static final String BOOST_FORMAT = "map(query({!field f='%s' v='%s'}), 0, 0, 1, %s)";

    @Override
    public QueryRequestAndResponse process(final PipelineContext context, final BoostStageConfig stageConfig, final QueryRequestAndResponse message, final StageCallback<QueryRequestAndResponse> callback) throws Exception {
        final Optional<String> queryParam = getQueryParam(message, stageConfig);
        if (!queryParam.isPresent()) {
            return message;
        }
        final String q = queryParam.get();

        final Collection<BoostStageConfig.BoostRule> matchedRules = collectMatches(q, stageConfig.getRules());
        for (final BoostStageConfig.BoostRule rule : matchedRules) {
            addBoosts(message, rule);
        }
        // The boost parameter is an edismax feature, so the parser is set whether or not any boost
        // was added.
        message.request.putSingleParam("defType", "edismax");
        return message;
    }

    protected void addBoosts(QueryRequestAndResponse message, BoostStageConfig.BoostRule rule) {
        for (final BoostStageConfig.ValueAndBoost boost : rule.getBoosts()) {
            final String field = rule.getField();
            final String value = Utils.escapeLocalParamChars(boost.getValue());
            // Narrowing to float gives a short decimal, so a boost of 0.1 prints as "0.1".
            final String formattedBoost = Float.toString((float) boost.getBoost());
            final String boostBq = String.format(BOOST_FORMAT, field, value, formattedBoost);
            // Each value adds a separate boost parameter, and edismax multiplies all boost
            // functions together.
            message.request.addParam("boost", boostBq);
        }
    }

    @Override
    public Class<BoostStageConfig> getStageConfigClass() {
        return BoostStageConfig.class;
    }
}
