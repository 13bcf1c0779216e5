package com.ixsadex.apollo.common.reports;

/**
 * The most frequent queries that found at most n documents (0 when not given).
 */
public class LessThanNReportParams extends TopQueriesReportParams {
  /**
   * An Integer, so a missing n arrives as null and counts as 0.
   */
  public Integer n;
}
