/*
 * Top-queries report limited to search log entries whose numdocs_l is at most n; it reuses
 * TopQueriesReport's q_s aggregation and date filter.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.reports.LessThanNReportParams;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.AggregationContext;
import com.netflix.governator.annotations.AutoBindSingleton;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class LessThanNReport  extends TopQueriesReport implements SearchLogsReport {

	public static final String NAME = "lessThanN";

	public LessThanNReport() {
	}


	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public AggregationContext getAggregationContext(ReportParams reportParams) {
		// The parent's date filter comes first and the numdocs_l cut is appended after it; for
		// example, n=5 adds numdocs_l:[* TO 5].
		AggregationContext res = super.getAggregationContext(reportParams);
		LessThanNReportParams params = (LessThanNReportParams) reportParams;
		// A missing n is written back into the params as 0, so the cut keeps only entries whose
		// numdocs_l is up to 0.
		if (params.n == null) {
			params.n = 0; // ensure a default cut
		}
		res = new AggregationContext(res, "numdocs_l:[* TO " + params.n + "]");
		return res;
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return LessThanNReportParams.class;
	}

}
