package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Adds every match of the pattern (the given group of it) to the target field; with annotateAs the
 * source field also gets an annotation of that type over the match.
 */
public class RegexExtractionRule extends ExtractionRule {

  @Annotations.SchemaProperty(title = "Regex Pattern", required = true)
  @JsonProperty("pattern")
  public final Pattern pattern;

  @Annotations.SchemaProperty(title = "Regex Capture Group", defaultValue = "0")
  @JsonProperty("group")
  public final Integer group;

  /**
   * Null means no annotations; only the target field receives the matches.
   */
  @Annotations.SchemaProperty(title = "Annotate As",
                              description = "Type of the annotation added to the source field for each match")
  @JsonProperty("annotateAs")
  public final String annotateAs;

  @JsonCreator
  public RegexExtractionRule(@JsonProperty("source") List<String> source,
                             @JsonProperty("target") String target,
                             @JsonProperty("pattern") Pattern pattern,
                             @JsonProperty("group") Integer group,
                             @JsonProperty("annotateAs") String annotateAs) {
    super(source, target);
    this.pattern = pattern;
    // A missing group becomes 0, the whole match, so the field is never null after construction
    // and can be unboxed directly.
    this.group = group != null ? group : 0;
    this.annotateAs = annotateAs;
  }
}
