package com.ixsadex.apollo.service.report.reports;

/**
 * Marker interface to distinguish signal related
 * reports from search log related reports.
 */
public interface SignalsReport {

}
