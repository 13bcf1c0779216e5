package com.ixsadex.apollo.common.reports;

/**
 * The num most frequent values of a field (required).
 */
public class TopNReportParams extends ReportParams {
  public String field;
  /**
   * An Integer, so num may be left out of the body and arrive as null.
   */
  public Integer num;
}
