package com.ixsadex.apollo.service.recommendation.utils;

import com.ixsadex.apollo.common.util.QueryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Word shingles of queries, as Lucene's ShingleFilter makes them by default: every word and every
 * pair of neighbouring words of the query's canonical form.
 */
public class ShingleUtils {

  private ShingleUtils() {
  }

  /**
   * Adds weight to each shingle of the query in shingles, e.g. "Red Shoes" with 2.0 adds 2.0 to
   * "red", "shoes" and "red shoes"; a shingle found twice gets the weight twice.
   */
  public static void extractShingles(Map<String, Float> shingles, String query, float weight) {
    String canonical = QueryUtils.getCanonicalForm(query);
    // Without this, split(" ") on "" would yield one empty word and add an empty shingle.
    if (canonical.isEmpty()) {
      return;
    }
    String[] words = canonical.split(" ");
    for (int i = 0; i < words.length; i++) {
      add(shingles, words[i], weight);
      if (i + 1 < words.length) {
        // Only adjacent pairs are made: "a b c" gives "a", "b", "c", "a b" and "b c", never "a b
        // c".
        add(shingles, words[i] + " " + words[i + 1], weight);
      }
    }
  }

  private static void add(Map<String, Float> shingles, String shingle, float weight) {
    Float old = shingles.get(shingle);
    // Weights add up, e.g. 2.0 then 1.5 for "red" leaves 3.5.
    shingles.put(shingle, old == null ? weight : old + weight);
  }

  /**
   * The shingles in a new map ordered by weight, highest first; equal weights in alphabetical
   * order.
   */
  public static Map<String, Float> sortShinglesByWeight(Map<String, Float> shingles) {
    List<Map.Entry<String, Float>> entries = new ArrayList<>(shingles.entrySet());
    Collections.sort(entries, new Comparator<Map.Entry<String, Float>>() {
      @Override
      public int compare(Map.Entry<String, Float> a, Map.Entry<String, Float> b) {
        // b before a gives descending weight.
        int byWeight = Float.compare(b.getValue(), a.getValue());
        // Ties are alphabetical: {a=1, b=2, c=2} sorts as b, c, a.
        return byWeight != 0 ? byWeight : a.getKey().compareTo(b.getKey());
      }
    });
    Map<String, Float> sorted = new LinkedHashMap<>();
    for (Map.Entry<String, Float> entry : entries) {
      sorted.put(entry.getKey(), entry.getValue());
    }
    return sorted;
  }
}
