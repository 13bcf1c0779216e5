package com.ixsadex.apollo.common.reports;

/**
 * Documents per range of a numeric field, from rangeStart to rangeEnd in steps of interval, e.g.
 * field "qtime_l", 0, 1000, 100.
 */
public class HistoReportParams extends ReportParams {
  public String field;
  /**
   * The bounds and the interval are text as sent, e.g. "0", "1000", "100".
   */
  public String rangeStart;
  public String rangeEnd;
  public String interval;
}
