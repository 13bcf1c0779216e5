package com.ixsadex.apollo.common.reports;

/**
 * The num most frequent queries.
 */
public class TopQueriesReportParams extends ReportParams {
  /**
   * LessThanNReportParams extends this class and uses this num too; a missing value is null.
   */
  public Integer num;
}
