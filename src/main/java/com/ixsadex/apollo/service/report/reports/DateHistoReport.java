/*
 * Date histogram report over search logs. Its aggregation is a RangeAggregation on timestamp_dt
 * built from the requested start, end and interval, and its filter context is the date range from
 * DateFilterableReport.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.DateHistoReportParams;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.ReportErrors;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.RangeAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class DateHistoReport extends DateFilterableReport implements SearchLogsReport {

	public static final String NAME = "dateHisto";

	public DateHistoReport() {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Aggregation getAggregation(ReportParams reportParams) throws RESTError {

		// The cast assumes the request was parsed into the class that getParamsClass returns,
		// DateHistoReportParams; any other type throws ClassCastException.
		DateHistoReportParams params = (DateHistoReportParams) reportParams;
		// Start, end and interval are all required; if any of them is null, the request is
		// rejected with MissingRequeriedParams.
		if (params.dateRangeStart == null || params.dateRangeEnd == null || params.timeInterval == null) {
			throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.MissingRequeriedParams, "At least one of the required parameters is missing");
		}

		return new RangeAggregation("timestamp_dt", params.dateRangeStart, params.dateRangeEnd, params.timeInterval);
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return DateHistoReportParams.class;
	}

}
