/*
 * Describes a term facet on one field. It emits Solr facet parameters for that field with a result
 * limit and a minimum count, and turns a bucket key back into a filter query that selects that
 * bucket's documents.
 */
package com.ixsadex.apollo.service.report.impl;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.util.ClientUtils;

public class FieldAggregation implements Aggregation {

    private final String field;

    /**
     * Sent as facet.limit; it stays 20 unless setNum is called before getAggregationParams.
     */
    private int num = 20;

    /**
     * FACET VALUES HIDING.
     */
    private int mincount = 1;

    public FieldAggregation(String field) {
        this.field = field;
    }

    @Override
    public MultivaluedMap<String, String> getAggregationParams() {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add("facet.field", field);
        params.add("facet.limit", Integer.toString(num));
        params.add("facet.mincount", Integer.toString(mincount));
        return params;
    }

    @Override
    public String getDrillDownFilter(String key) {
        if(key != null && !key.isEmpty()) {
            // Escaping keeps a key with spaces or colons a single term.
            return field + ":" + ClientUtils.escapeQueryChars(key);
        } else {
            // A null or empty key stands for documents lacking the field, so this filter excludes
            // any document with a value there.
            return "-" + field + ":[* TO *]";
        }
    }

    @Override
    public String getField() {
        return this.field;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setMincount(int mincount) {
        this.mincount = mincount;
    }
}
