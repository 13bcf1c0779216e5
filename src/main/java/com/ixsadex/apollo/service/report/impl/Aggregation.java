/*
 * A facet aggregation: the field it facets, its search parameters, and each value's drill-down
 * filter.
 */
package com.ixsadex.apollo.service.report.impl;

import javax.ws.rs.core.MultivaluedMap;

public interface Aggregation {

	public String getField();

	public MultivaluedMap<String, String> getAggregationParams();

	public String getDrillDownFilter(String string);

}
