/*
 * Holds one Solr schema field definition as a plain JSON bean, with schema annotations giving each
 * property a title, constraints and hints for generated forms. It converts to and from SolrField:
 * the SolrField constructor and toSolrField copy the name, type, flags, default value and the
 * advanced settings, but neither touches copyDests, copySources or numDocs, which travel only
 * through JSON.
 */
package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Solr field represented using Jackson JSON annotations
 */
public class Field {

  @Annotations.SchemaProperty(title = "Field Name", required = true)
  @Annotations.StringProperty(minLength = 1)
  public String name;
  @Annotations.SchemaProperty(title = "Field Type", required = true)
  @Annotations.StringProperty(minLength = 1)
  public String type;
  /**
   * The basic flags are primitives and default to false when absent; the advanced settings below
   * are boxed, so null means left unset.
   */
  @Annotations.SchemaProperty(title = "Indexed")
  @Annotations.BooleanProperty
  public boolean indexed;
  @Annotations.SchemaProperty(title = "Stored")
  @Annotations.BooleanProperty
  public boolean stored;
  @Annotations.SchemaProperty(title = "Multivalued")
  @Annotations.BooleanProperty
  public boolean multiValued;
  @Annotations.SchemaProperty(title = "Required")
  @Annotations.BooleanProperty
  public boolean required;
  /**
   * Mapped to the JSON name default, which cannot be used as a Java field name because it is a
   * keyword.
   */
  @JsonProperty("default")
  @Annotations.SchemaProperty(name = "default", title="Default Value")
  @Annotations.StringProperty
  public String defaultValue;
  @Annotations.SchemaProperty(title = "Doc Values", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean docValues;
  @Annotations.SchemaProperty(title = "Omit Norms", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean omitNorms;
  @Annotations.SchemaProperty(title = "Omit Positions", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean omitPositions;
  @Annotations.SchemaProperty(title = "Omit term freq and positions", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean omitTermFreqAndPositions;
  @Annotations.SchemaProperty(title = "Term Vectors", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean termVectors;
  @Annotations.SchemaProperty(title = "Term Positions", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean termPositions;
  @Annotations.SchemaProperty(title = "Term Offsets", hints = {"advanced"})
  @Annotations.BooleanProperty
  public Boolean termOffsets;
  /**
   * Starts empty rather than null, so a field built by any of the constructors has an empty list
   * here.
   */
  @Annotations.SchemaProperty(title = "Copy Fields To")
  @Annotations.ArrayProperty
  public List<String> copyDests = new ArrayList<>();

  // Copy source fields are read-only and cannot be set directly
  @Annotations.SchemaProperty(title = "Fields Copied To", hints = {"readonly"})
  @Annotations.ArrayProperty
  public List<String> copySources = new ArrayList<>();

  // Number of docs in the index for this field
  @Annotations.SchemaProperty(title = "Number Of Documents", hints = {"readonly"})
  @Annotations.IntegerProperty
  public Integer numDocs;



  /**
   * Lets Jackson create an instance and then fill the public fields directly.
   */
  public Field() {
  }


  /**
   * Leaves defaultValue, the advanced Boolean settings and numDocs null and the copy lists empty.
   */
  public Field(String name, String type, boolean indexed, boolean stored, boolean multiValued, boolean required) {
    this.name = name;
    this.type = type;
    this.indexed = indexed;
    this.stored = stored;
    this.multiValued = multiValued;
    this.required = required;
  }

  /**
   * The copy lists keep their empty defaults and numDocs stays null, since the matching SolrField
   * values are not read here.
   */
  public Field(SolrField solrField) {
    this.name = solrField.name;
    this.type = solrField.type;
    this.indexed = solrField.indexed;
    this.stored = solrField.stored;
    this.multiValued = solrField.multiValued;
    this.required = solrField.required;
    this.defaultValue = solrField.defaultValue;
    this.docValues = solrField.docValues;
    this.omitNorms = solrField.omitNorms;
    this.omitPositions = solrField.omitPositions;
    this.omitTermFreqAndPositions = solrField.omitTermFreqAndPositions;
    this.termVectors = solrField.termVectors;
    this.termPositions = solrField.termPositions;
    this.termOffsets = solrField.termOffsets;
  }

  public SolrField toSolrField() {
    // The SolrField constructor takes only the five core values, so required, the default and the
    // advanced settings are assigned afterwards; the copy lists and numDocs are not carried over.
    SolrField res = new SolrField(name, type, indexed, stored, multiValued);
    res.required = required;
    res.defaultValue = defaultValue;
    res.docValues = docValues;
    res.omitNorms = omitNorms;
    res.omitPositions = omitPositions;
    res.omitTermFreqAndPositions = omitTermFreqAndPositions;
    res.termVectors = termVectors;
    res.termPositions = termPositions;
    res.termOffsets = termOffsets;
    return res;
  }

  @Override
  public String toString() {
    return "Field [name=" + name + ", type=" + type + ", indexed=" + indexed + ", stored=" + stored + ", multiValued="
        + multiValued + ", required=" + required + ", defaultValue=" + defaultValue + ", docValues=" + docValues
        + ", omitNorms=" + omitNorms + ", termVectors=" + termVectors + ", termPositions=" + termPositions
        + ", termOffsets=" + termOffsets + ", copyDests=" + copyDests + ", copySources=" + copySources + ", numDocs=" + numDocs
        + "]";
  }

}
