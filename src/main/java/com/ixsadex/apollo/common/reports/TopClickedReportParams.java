package com.ixsadex.apollo.common.reports;

/**
 * The num most clicked documents.
 */
public class TopClickedReportParams extends ReportParams {
  /**
   * An Integer rather than an int, so a missing num arrives as null.
   */
  public Integer num;
}
