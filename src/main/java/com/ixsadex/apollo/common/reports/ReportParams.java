package com.ixsadex.apollo.common.reports;

/**
 * The JSON body of a report run. Every report may be restricted to a time range of its documents:
 * dateRangeStart and dateRangeEnd are Solr dates or date math (e.g. "NOW-7DAYS", "NOW"), and the
 * range applies only when both are given.
 */
public class ReportParams {
  /**
   * Kept as text so that date math such as "NOW-7DAYS" passes through unchanged.
   */
  public String dateRangeStart;
  public String dateRangeEnd;
}
