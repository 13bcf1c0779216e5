package com.ixsadex.apollo.service.report.impl;

import java.math.BigDecimal;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.solr.client.solrj.util.ClientUtils;

public class RangeAggregation implements Aggregation {

    private final String field;
    private final String start;
    private final String end;
    private final String interval;

    /**
     * Values are passed to Solr unchanged; start, end and interval must be in the field's syntax,
     * numeric or date math.
     */
    public RangeAggregation(String field, String start, String end, String interval) {
        this.field = field;
        this.start = start;
        this.end = end;
        this.interval = interval;
    }

    /**
     * Only facet.range is set, so Solr's other range options keep their defaults.
     */
    @Override
    public MultivaluedMap<String, String> getAggregationParams() {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.add("facet.range", field);
        params.add("facet.range.start", start);
        params.add("facet.range.end", end);
        params.add("facet.range.gap", interval);

        return params;
    }

    @Override
    public String getDrillDownFilter(String key) {
        String upperBound;
        if(NumberUtils.isNumber(key) && NumberUtils.isNumber(interval)) {
            // Both sides are added as decimals, so a key "10" with gap "5" gives the range [10 TO
            // 15}; fractional values keep their decimals.
            upperBound = decimal(key).add(decimal(interval)).toPlainString();
        } else {
            // non-numeric bounds rely on Solr date math, e.g. "NOW+1DAY"
            upperBound = key + interval;
        }
        // Lower bound inclusive, upper exclusive, so adjacent buckets never share a value.
        return field + ":[" + ClientUtils.escapeQueryChars(key) + " TO " + upperBound + "}";
    }

    private static BigDecimal decimal(String number) {
        try {
            return new BigDecimal(number);
        } catch (NumberFormatException e) {
            // forms such as "0x10" or "2.5d" that only NumberUtils reads
            return new BigDecimal(NumberUtils.createNumber(number).toString());
        }
    }

    @Override
    public String getField() {
        return this.field;
    }
}
