package com.ixsadex.apollo.solr.client.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A dynamic field as Solr's Schema API reads and writes it; its name is a pattern such as "*_s".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SolrDynamicField extends SolrField {

  public SolrDynamicField() {
  }

  /**
   * Copies every setting of SolrField, so a setting added there must be copied here too or it is
   * lost.
   */
  public SolrDynamicField(SolrField field) {
    super(field.name, field.type, field.indexed, field.stored, field.multiValued);
    this.required = field.required;
    this.defaultValue = field.defaultValue;
    this.docValues = field.docValues;
    this.omitNorms = field.omitNorms;
    this.omitPositions = field.omitPositions;
    this.omitTermFreqAndPositions = field.omitTermFreqAndPositions;
    this.termVectors = field.termVectors;
    this.termPositions = field.termPositions;
    this.termOffsets = field.termOffsets;
  }
}
