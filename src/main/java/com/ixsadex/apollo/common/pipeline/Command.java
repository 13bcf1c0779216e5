package com.ixsadex.apollo.common.pipeline;

import java.util.Collections;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An instruction carried by a pipeline document for the stage that writes to Solr: "add",
 * "delete", "delete_query" (params.query) or "commit".
 */
public class Command {
  /**
   * Shared instances with empty maps that cannot be changed.
   */
  public static final Command COMMAND_COMMIT = new Command("commit", Collections.<String, String>emptyMap());
  public static final Command COMMAND_DELETE = new Command("delete", Collections.<String, String>emptyMap());

  private final String name;
  private final Map<String, String> params;

  @JsonCreator
  public Command(@JsonProperty("name") String name, @JsonProperty("params") Map<String, String> params) {
    this.name = name;
    // A given map is kept, not copied; null becomes an empty map that cannot be changed.
    this.params = params != null ? params : Collections.<String, String>emptyMap();
  }

  public String getName() {
    return name;
  }

  public Map<String, String> getParams() {
    return params;
  }

  @Override
  public String toString() {
    // The commit command prints as "commit{}".
    return name + params;
  }
}
