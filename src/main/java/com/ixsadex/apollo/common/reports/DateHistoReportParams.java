package com.ixsadex.apollo.common.reports;

/**
 * Searches per time interval: the date range is required, timeInterval is a Solr date gap such as
 * "+1DAY" or "+1HOUR".
 */
public class DateHistoReportParams extends ReportParams {
  /**
   * Kept as text so that the gap keeps its unit, e.g. "+1HOUR".
   */
  public String timeInterval;
}
