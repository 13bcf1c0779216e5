/*
 * Base for reports that accept an optional date range; it builds the starting filter context that
 * the concrete reports extend.
 */
package com.ixsadex.apollo.service.report.reports;

import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.AggregationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class DateFilterableReport extends Report {

	@Override
	public AggregationContext getAggregationContext(ReportParams params) {
		List<String> filters = new ArrayList<String>();
		// A filter is added only when both ends are set, so start A and end B yield field:[A TO
		// B]; otherwise the context has no filters.
		if (params.dateRangeStart != null && params.dateRangeEnd != null) {
			// signals keep their time in timestamp_tdt, search logs in timestamp_dt
			String field = this instanceof SignalsReport ? SignalConstants.F_TIMESTAMP : "timestamp_dt";
			filters.add(field + ":[" + params.dateRangeStart + " TO " + params.dateRangeEnd + "]");
		}
		return new AggregationContext(filters);
	}

}
