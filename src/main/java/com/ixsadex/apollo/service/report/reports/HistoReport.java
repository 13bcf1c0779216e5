/*
 * Histogram report over search logs on a caller-chosen field. The RangeAggregation is built from
 * that field with the requested range start, end and interval, and it is filtered by the optional
 * date range from DateFilterableReport.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.HistoReportParams;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.ReportErrors;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.RangeAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class HistoReport extends DateFilterableReport implements SearchLogsReport {

	public static final String NAME = "histo";

	public HistoReport() {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Aggregation getAggregation(ReportParams reportParams) throws RESTError {
		// The cast relies on the request having been parsed into HistoReportParams, the class that
		// getParamsClass returns.
		HistoReportParams params = (HistoReportParams) reportParams;
		// Field, range start, range end and interval are all required; a null in any of them
		// yields MissingRequeriedParams.
		if (params.field == null || params.rangeStart == null || params.rangeEnd == null || params.interval == null) {
			throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.MissingRequeriedParams, "At least one of the required parameters is missing");
		}

		return new RangeAggregation(params.field, params.rangeStart, params.rangeEnd, params.interval);
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return HistoReportParams.class;
	}

}
