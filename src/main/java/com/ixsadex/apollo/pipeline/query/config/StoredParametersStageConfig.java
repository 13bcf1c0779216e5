package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * Adds parameters stored in the collection "&lt;collection&gt;_stored_parameters": the request
 * parameter named by key holds the id of the stored document, whose "parameters_ss" values
 * ("name=value") are added to the request.
 */
@JsonTypeName("stored-parameters")
@Annotations.Schema(type = "stored-parameters", title = "Stored Parameters",
                    description = "Adds query parameters stored in Solr under the id given in a request parameter")
public class StoredParametersStageConfig extends StageConfig {

  /**
   * Nothing defaults this field, so a config read without "key" holds null here even though the
   * schema marks it required.
   */
  @Annotations.SchemaProperty(title = "Key parameter", required = true,
                              description = "The request parameter holding the stored parameters' id")
  private final String key;

  @JsonCreator
  public StoredParametersStageConfig(@JsonProperty("id") String id,
                                     @JsonProperty("key") String key) {
    super(id);
    this.key = key;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }
}
