/*
 * Search-logs report that facets the q_s field through a FieldAggregation within the optional date
 * range. LessThanNReport extends it and adds a numdocs_l cut to the context.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.common.reports.TopQueriesReportParams;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.FieldAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class TopQueriesReport  extends DateFilterableReport implements SearchLogsReport {

	public static final String NAME = "topQueries";

	public TopQueriesReport() {
	}


	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Aggregation getAggregation(ReportParams reportParams) {
		// No parameter is required here, so unlike TopNReport this method never throws RESTError;
		// only a non-null num is passed to setNum.
		TopQueriesReportParams params = (TopQueriesReportParams) reportParams;
		FieldAggregation aggregation = new FieldAggregation("q_s");
		if (params.num != null) {
			aggregation.setNum(params.num);
		}
		return aggregation;
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return TopQueriesReportParams.class;
	}

}
