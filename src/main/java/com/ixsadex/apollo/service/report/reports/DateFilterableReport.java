package com.ixsadex.apollo.service.report.reports;

import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.AggregationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class DateFilterableReport extends Report {

	@Override
	public AggregationContext getAggregationContext(ReportParams params) {
		List<String> filters = new ArrayList<String>();
		if (params.dateRangeStart != null && params.dateRangeEnd != null) {
			filters.add("timestamp_dt:[" + params.dateRangeStart + " TO " + params.dateRangeEnd + "]");
		}
		return new AggregationContext(filters);
	}

}
