/*
 * Holds one copyField rule, a source field name and a destination field name, for Jackson to read
 * from and write to JSON, skipping unknown properties and leaving out null fields. The two Guava
 * functions each read one name from a rule and throw a NullPointerException if given a null rule.
 */
package com.ixsadex.apollo.solr.client.models;

import com.google.common.base.Function;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A copyField rule as Solr's Schema API reads and writes it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SolrCopyField {
  public String source;
  public String dest;

  /**
   * Jackson uses this no-argument constructor when reading, then sets the public fields.
   */
  public SolrCopyField() {
  }

  public SolrCopyField(String source, String dest) {
    this.source = source;
    this.dest = dest;
  }

  public static final Function<SolrCopyField, String> SOURCE_FUNCTION = new Function<SolrCopyField, String>() {
    @Override
    public String apply(SolrCopyField input) {
      return input.source;
    }
  };

  public static final Function<SolrCopyField, String> DEST_FUNCTION = new Function<SolrCopyField, String>() {
    @Override
    public String apply(SolrCopyField input) {
      return input.dest;
    }
  };

  @Override
  public String toString() {
    return "SolrCopyField [source=" + source + ", dest=" + dest + "]";
  }
}
