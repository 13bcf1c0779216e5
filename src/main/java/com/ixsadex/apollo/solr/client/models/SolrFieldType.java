package com.ixsadex.apollo.solr.client.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A field type as Solr's Schema API reads it, with its analyzers and their filters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SolrFieldType {
  public String name;
  /**
   * A type has either one analyzer for both sides, or separate index and query analyzers.
   */
  public Analyzer analyzer;
  public Analyzer indexAnalyzer;
  public Analyzer queryAnalyzer;
  public Analyzer multiTermAnalyzer;

  /**
   * The analyzers the type declares, leaving out the absent ones.
   */
  @JsonIgnore
  public List<Analyzer> getAnalyzers() {
    List<Analyzer> res = new ArrayList<>();
    // Order is analyzer, index, query, multi-term; the list is empty if the type declares none.
    for (Analyzer a : new Analyzer[] {analyzer, indexAnalyzer, queryAnalyzer, multiTermAnalyzer}) {
      if (a != null) {
        res.add(a);
      }
    }
    return res;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public static class Analyzer {
    /**
     * Null when the analyzer has no "filters" key.
     */
    public List<Filter> filters;
  }

  /**
   * A filter factory: its class and its other attributes, e.g. "words" of solr.StopFilterFactory.
   */
  public static class Filter {
    @JsonProperty("class")
    public String clazz;
    /**
     * Every key other than "class" lands here through the any-setter, so a filter with unknown
     * attributes still reads.
     */
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Written back as attributes beside "class", in the same object, not as a nested "properties"
     * object.
     */
    @JsonAnyGetter
    public Map<String, Object> getProperties() {
      return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
      // A repeated key keeps its last value.
      properties.put(name, value);
    }
  }
}
