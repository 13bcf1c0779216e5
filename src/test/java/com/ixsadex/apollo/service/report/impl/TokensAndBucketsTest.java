/*
 * Round-trips an AggregationContext's filters through TokenSerializer and checks the range filter
 * RangeAggregation builds for one bucket.
 */
package com.ixsadex.apollo.service.report.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * A bucket's token and the filter that selects the documents of a bucket.
 */
public class TokensAndBucketsTest {

  @Test
  public void aTokenGivesBackTheFiltersItWasMadeOf() throws Exception {
    TokenSerializer serializer = new TokenSerializer();
    // A context built on another with one more filter holding escapes, quotes and a non-ASCII
    // character; the token must bring back the same filter list.
    AggregationContext context = new AggregationContext(
        new AggregationContext(Arrays.asList("timestamp_dt:[NOW-7DAYS TO NOW]")), "doc_id_s:shop\\/p\\?id=1 \"ü\"");
    assertEquals(context.getFilters(), serializer.getContext(serializer.getToken(context)).getFilters());
    try {
      // A string that getToken did not make is refused with IllegalArgumentException.
      serializer.getContext("not a token!");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void aDayBucketSpansFromItsDayToTheNextDayExcluded() {
    RangeAggregation days = new RangeAggregation("timestamp_dt", "NOW/DAY-7DAYS", "NOW/DAY", "+1DAY");
    String day = days.getDrillDownFilter("2024-05-01T00:00:00Z");
    // Lower bound inclusive, upper bound the bucket's start plus the gap in Solr date math,
    // exclusive.
    assertTrue(day, day.startsWith("timestamp_dt:[2024") && day.endsWith(" TO 2024-05-01T00:00:00Z+1DAY}"));
  }

  @Test
  public void aNumberBucketKeepsTheDecimalsOfItsBounds() {
    // Upper bound 2.5 + 2.5 prints as 5.0, decimals kept.
    assertEquals("price_d:[2.5 TO 5.0}", new RangeAggregation("price_d", "0", "10", "2.5").getDrillDownFilter("2.5"));
  }
}
