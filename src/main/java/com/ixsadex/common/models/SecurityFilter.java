package com.ixsadex.common.models;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A filter query restricting results to what a user may see, and the parameters its nested
 * clauses refer to, e.g. {"filter": "{!lucene v=$acl}", "nestedClauses": {"acl": "acl_ss:bob"}}.
 */
public class SecurityFilter {

  private final String filter;
  private final Map<String, String> nestedClauses;

  @JsonCreator
  public SecurityFilter(@JsonProperty("filter") String filter,
                        @JsonProperty("nestedClauses") Map<String, String> nestedClauses) {
    this.filter = filter;
    // nestedClauses is never null. A missing map becomes Collections.emptyMap, which rejects
    // changes. A given map is kept as it is, not copied.
    this.nestedClauses = nestedClauses != null ? nestedClauses : Collections.<String, String>emptyMap();
  }

  @JsonProperty("filter")
  public String getFilter() {
    return filter;
  }

  @JsonProperty("nestedClauses")
  public Map<String, String> getNestedClauses() {
    return nestedClauses;
  }

  @Override
  public String toString() {
    return "SecurityFilter[filter=" + filter + ", nestedClauses=" + nestedClauses + "]";
  }
}
