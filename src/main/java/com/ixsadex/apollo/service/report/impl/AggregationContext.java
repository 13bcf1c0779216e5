/*
 * Holds the list of filter queries that narrows an aggregation; a child context copies its
 * parent's filters and appends one more, which leaves the parent unchanged.
 */
package com.ixsadex.apollo.service.report.impl;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class AggregationContext  {

	private final List<String> filters;

	@JsonCreator
	public AggregationContext(@JsonProperty("filter") List<String> filters) {
		this.filters = filters;
	}

	public AggregationContext(AggregationContext parent, String filter) {
		this.filters = new ArrayList<>(parent.getFilters());
		filters.add(filter);
	}

	public List<String> getFilters() {
		return this.filters;
	}

	@Override
	public String toString() {
		return "AggregationContext [filter=" + filters + "]";
	}

}
