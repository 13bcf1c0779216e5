package com.ixsadex.apollo.service.report.reports;

/**
 * Marker interface to distinguish reports using the
 * search logs from signal related reports.
 */
public interface SearchLogsReport {

}
