/*
 * Checks two rules of the report classes. A report refuses to build its aggregation when
 * parameters it needs are absent, throwing a RESTError with the code REP-0002. A report's date
 * range becomes a filter on that report's own time field only once both ends are set. The second
 * test builds aggregation contexts and compares their filter lists.
 */
package com.ixsadex.apollo.service.report.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.DateHistoReportParams;
import com.ixsadex.apollo.common.reports.HistoReportParams;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.common.reports.TopClickedReportParams;
import com.ixsadex.apollo.common.reports.TopNReportParams;
import com.ixsadex.apollo.common.reports.TopQueriesReportParams;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The parameters a report run needs, and the time range its documents are restricted to.
 */
public class ReportParamsTest {

  /**
   * Passes only if getAggregation throws RESTError with exactly this code; fail throws an
   * AssertionError, which this catch does not take, so an accepted run reaches JUnit as a failure.
   */
  private static void assertRefused(Report report, ReportParams params) {
    try {
      report.getAggregation(params);
      fail(report.getName() + " ran without its required parameters");
    } catch (RESTError e) {
      assertEquals("REP-0002", e.getError());
    }
  }

  @Test
  public void reportsRefuseRunsWithoutTheirRequiredParameters() {
    // Only the date range is set, and the refusal shows the date histogram needs more than that.
    DateHistoReportParams days = new DateHistoReportParams();
    days.dateRangeStart = "NOW-7DAYS";
    days.dateRangeEnd = "NOW";
    assertRefused(new DateHistoReport(), days);

    // A field and a numeric range are set, yet the histogram still refuses, so these alone do not
    // suffice.
    HistoReportParams histo = new HistoReportParams();
    histo.field = "qtime_l";
    histo.rangeStart = "0";
    histo.rangeEnd = "100";
    assertRefused(new HistoReport(), histo);

    assertRefused(new TopNReport(), new TopNReportParams());
  }

  @Test
  public void theTimeRangeAppliesWhenBothEndsAreGivenToTheReportsTimeField() {
    TopQueriesReportParams open = new TopQueriesReportParams();
    open.dateRangeStart = "NOW-7DAYS";
    // With only the start set, no filter is added at all, rather than a half-open range.
    assertEquals(Collections.emptyList(), new TopQueriesReport().getAggregationContext(open).getFilters());

    open.dateRangeEnd = "NOW";
    // Both ends given: the range is written as field:[start TO end] on timestamp_dt.
    assertEquals(Arrays.asList("timestamp_dt:[NOW-7DAYS TO NOW]"), new TopQueriesReport().getAggregationContext(open).getFilters());

    // signals keep their time in timestamp_tdt
    TopClickedReportParams clicks = new TopClickedReportParams();
    clicks.dateRangeStart = "NOW-7DAYS";
    clicks.dateRangeEnd = "NOW";
    // List equality is order-sensitive, so the time filter must come before the type filter.
    assertEquals(Arrays.asList("timestamp_tdt:[NOW-7DAYS TO NOW]", "type_s:click"),
        new TopClickedReport().getAggregationContext(clicks).getFilters());
  }
}
