/*
 * Runs facet aggregations against a collection's search cluster and turns each facet value into a
 * bucket with a count, a share of all matches, and a token. The token encodes the request's
 * filters plus that value's drill-down filter. Passing the token back to getDocuments therefore
 * fetches the documents behind the bucket. TokenSerializer links the two methods by encoding the
 * context in getReport and decoding it in getDocuments.
 */
package com.ixsadex.apollo.service.report.impl;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.reports.Bucket;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

@Singleton
public class Aggregator {

	private final TokenSerializer tokenSerializer;

	private final SearchClusterComponent searchClusterComponent;

	@Inject
	public Aggregator(SearchClusterComponent searchClusterComponent, ConfigurationComponent config, TokenSerializer tokenSerializer) {
		this.tokenSerializer = tokenSerializer;
		this.searchClusterComponent = searchClusterComponent;
	}

	/**
	 * Run an aggregation
	 *
	 * @param collection solr collection to run aggregation
	 * @param context the context to filter the aggregation
	 * @param aggregation the actual aggregation to run
	 * @return the buckets created by the aggregation.
	 * @throws SolrAPIException
	 * @throws IOException
	 */
	public List<Bucket> getReport(Collection collection, AggregationContext context, Aggregation aggregation)
			throws SolrAPIException, IOException {
		// The aggregation's params get rows=0, facet=true and one fq per context filter; rows=0
		// asks for counts only, with no documents returned.
		MultivaluedMap<String, String> params = aggregation.getAggregationParams();
		params.add("rows", "0"); // no docs.
		params.add("facet", "true"); // facets
		for (String filter : context.getFilters()) {
			params.add("fq", filter);
		}

		SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(collection.solrParams.name, "*:*", "select");
		req.additionalParams = params;

		SearchAPI.SearchResponse resp = searchClusterComponent.getSolrClientForCollection(collection.id).getSearchAPI().doSearch(req);

		List<SearchAPI.SearchResponse.FacetCountsCollection.FacetValue> facets = resp.facetCounts.getFacet(aggregation.getField());
		List<Bucket> result = new ArrayList<>(facets.size());

		for (SearchAPI.SearchResponse.FacetCountsCollection.FacetValue facet : facets) {
			// Each bucket's context is the request's filters plus the facet value's drill-down
			// filter, and that context is serialized into the bucket token.
			AggregationContext bucketContext = new AggregationContext(context, aggregation.getDrillDownFilter(facet.value));
			String token = tokenSerializer.getToken(bucketContext);

			// The share stays null when nothing matched, which avoids dividing by zero; for
			// example, a count of 25 out of 100 matches gives 0.25.
			Float percentage = null;
			if (resp.response.numFound != 0) {
				percentage = ((float) facet.count) / resp.response.numFound;
			}

			result.add(new Bucket(facet.value, facet.count, percentage, token));
		}

		return result;
	}

	/**
	 * Fetch the documents matching the filters encoded in a bucket token.
	 */
	public SearchAPI.SearchResponse.Response getDocuments(Collection collection, String token, Integer rows, Integer start) throws Exception {

		// The token is expected to come from getReport; a token that is not Base64 fails with
		// IllegalArgumentException.
		AggregationContext context = tokenSerializer.getContext(token);

		SearchAPI.SearchRequest req = new SearchAPI.SearchRequest(collection.solrParams.name, "*:*", "select");
		// All decoded filters go in as fq values. Rows and start must be non-null, or toString
		// throws NullPointerException.
		req.additionalParams.put("fq", context.getFilters());
		req.additionalParams.add("fl", "*");
		req.additionalParams.add("rows", rows.toString());
		req.additionalParams.add("start", start.toString());

		SearchAPI.SearchResponse resp = searchClusterComponent.getSolrClientForCollection(collection.id).getSearchAPI().doSearch(req);
		return resp.response;
	}

}
