package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.service.aggregation.EventAggregator;

/**
 * The default aggregator ("simple"): only the configured functions and scripts, nothing else.
 */
public class SimpleAggregator extends EventAggregator {
}
