/*
 * Search-logs report that facets a caller-chosen field through a FieldAggregation, filtered by the
 * optional date range.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.common.reports.TopNReportParams;
import com.ixsadex.apollo.service.report.ReportErrors;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.FieldAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class TopNReport extends DateFilterableReport implements SearchLogsReport {

	public static final String NAME = "topN";

	public TopNReport() {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Aggregation getAggregation(ReportParams reportParams) throws RESTError {
		TopNReportParams params = (TopNReportParams) reportParams;
		// Field is the only required parameter; a null field is rejected with
		// MissingRequeriedParams.
		if (params.field == null) {
			throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.MissingRequeriedParams, "At least one of the required parameters is missing");
		}
		FieldAggregation aggregation = new FieldAggregation(params.field);
		// Num is optional; when it is null, setNum is never called and the aggregation keeps
		// whatever FieldAggregation sets on its own.
		if (params.num != null) {
			aggregation.setNum(params.num);
		}
		return aggregation;
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return TopNReportParams.class;
	}

}
