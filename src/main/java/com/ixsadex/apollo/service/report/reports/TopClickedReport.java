/*
 * Signals report counting clicks per document: it facets doc_id_s over click signals within the
 * optional date range.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.common.reports.TopClickedReportParams;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.AggregationContext;
import com.ixsadex.apollo.service.report.impl.FieldAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class TopClickedReport  extends DateFilterableReport implements SignalsReport {

	public static final String NAME = "topClicked";

	public TopClickedReport() {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public AggregationContext getAggregationContext(ReportParams params) {
		// Because the class is a SignalsReport, the parent filters on the signals timestamp field;
		// type_s:click is then appended so that only clicks are counted.
		return new AggregationContext(super.getAggregationContext(params), "type_s:click");
	}

	@Override
	public Aggregation getAggregation(ReportParams reportParams) throws RESTError {
		TopClickedReportParams params = (TopClickedReportParams) reportParams;
		FieldAggregation aggregation = new FieldAggregation("doc_id_s");
		// When num is null, setNum is not called; otherwise the value of num is passed to the
		// aggregation.
		if (params.num != null) {
			aggregation.setNum(params.num);
		}
		return aggregation;
	}

	@Override
	public Class<? extends ReportParams> getParamsClass() {
		return TopClickedReportParams.class;
	}

}
