/*
 * Holds the script text of a JavaScript query stage, which Jackson reads from JSON through the
 * creator constructor and writes back through the script getter.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonTypeName;

/**
 * A JavaScript run on each query, with request, response, ctx and the others the stage binds.
 */
@JsonTypeName("javascript")
@Annotations.Schema(type = "javascript", title = "JavaScript", description = "Runs a script on the query")
public class JavascriptQueryConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Script", required = true)
  private final String script;

  @JsonCreator
  public JavascriptQueryConfig(@JsonProperty("id") String id,
                               @JsonProperty("script") String script) {
    super(id);
    // The schema's required flag is not checked here, so a config without "script" holds null and
    // getScript returns it.
    this.script = script;
  }

  @JsonProperty("script")
  public String getScript() {
    return script;
  }
}
