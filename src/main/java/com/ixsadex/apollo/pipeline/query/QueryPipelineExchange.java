/*
 * Binds the generic pipeline exchange to QueryRequestAndResponse, passing the callback, metric
 * registry and entity straight to the base with nothing added.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.AbstractPipelineExchange;
import com.ixsadex.apollo.pipeline.StageCallback;

public class QueryPipelineExchange extends AbstractPipelineExchange<QueryRequestAndResponse> {

    public QueryPipelineExchange(StageCallback<QueryRequestAndResponse> callback, MetricRegistry metricRegistry, QueryRequestAndResponse entity) {
        super(callback, metricRegistry, entity);
    }

}
