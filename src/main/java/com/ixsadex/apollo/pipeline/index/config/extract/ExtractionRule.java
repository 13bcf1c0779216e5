package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * What every extraction rule names: the fields to read (each source is a regular expression that
 * must match a whole field name) and the field the extracted values are added to.
 */
public abstract class ExtractionRule {

  @Annotations.SchemaProperty(title = "Source Fields", required = true,
                              description = "Regular expressions; fields whose whole name matches one are read")
  @Annotations.ArrayProperty(minItems = 1)
  @JsonProperty("source")
  public final List<String> source;

  @Annotations.SchemaProperty(title = "Target Field", required = true,
                              description = "The field the extracted values are added to")
  @JsonProperty("target")
  public final String target;

  /**
   * A null source becomes an empty list, which matches no field, even though the schema asks for
   * at least one item.
   */
  protected ExtractionRule(List<String> source, String target) {
    this.source = source != null ? source : Collections.<String>emptyList();
    // Not defaulted, so target is null when JSON omits it.
    this.target = target;
  }
}
