package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Adds the security filter the connectors service builds for the collection and the user (header
 * "fusion-user-name" or parameter "username").
 */
@JsonTypeName("security-trimming")
@Annotations.Schema(type = "security-trimming", title = "Security Trimming",
                    description = "Restricts results to the documents the user may see")
public class SecurityTrimmingConfig extends StageConfig {

  /**
   * Takes no settings. The user comes from each request, and the filter comes from the connectors
   * service.
   */
  @JsonCreator
  public SecurityTrimmingConfig(@JsonProperty("id") String id) {
    super(id);
  }
}
