package com.ixsadex.apollo.solr.client.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A field as Solr's Schema API reads and writes it. The optional settings are boxed, and unset
 * (null) ones are left out of the JSON sent to Solr.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SolrField {
  public String name;
  public String type;
  /**
   * The primitives are always sent, so an unset one goes to Solr as false; only the boxed settings
   * below can be left out.
   */
  public boolean indexed;
  public boolean stored;
  public boolean multiValued;
  public boolean required;
  /**
   * "default" is a Java keyword, so it is mapped by name.
   */
  @JsonProperty("default")
  public String defaultValue;
  /**
   * Boxed so an unset setting stays null, is not sent, and Solr falls back to the field type's
   * setting.
   */
  public Boolean docValues;
  public Boolean omitNorms;
  public Boolean omitPositions;
  public Boolean omitTermFreqAndPositions;
  public Boolean termVectors;
  public Boolean termPositions;
  public Boolean termOffsets;

  public SolrField() {
  }

  /**
   * The other settings stay false or null.
   */
  public SolrField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
    this.name = name;
    this.type = type;
    this.indexed = indexed;
    this.stored = stored;
    this.multiValued = multiValued;
  }

  @Override
  public String toString() {
    return "SolrField [name=" + name + ", type=" + type + ", indexed=" + indexed + ", stored=" + stored
        + ", multiValued=" + multiValued + ", required=" + required + ", defaultValue=" + defaultValue + "]";
  }
}
