/*
 * Contract for a named report. A subclass supplies the filter context, the aggregation to run, and
 * the params class that requests are parsed into before the other methods cast them.
 */
package com.ixsadex.apollo.service.report.reports;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.AggregationContext;

public abstract class Report {

	public abstract String getName();

	public abstract AggregationContext getAggregationContext(ReportParams reportParams);

	public abstract Aggregation getAggregation(ReportParams reportParams) throws RESTError;

	public abstract Class<? extends ReportParams> getParamsClass();

}
