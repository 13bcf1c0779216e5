package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

/**
 * A Solr dynamic field (its name is a pattern such as "*_txt"), with the index fields that match
 * it and the number of documents each has.
 */
public class DynamicField extends Field {

  /**
   * Marked readonly in the schema hints; it is filled from the index, not by users.
   */
  @Annotations.SchemaProperty(title = "Index Fields", hints = {"readonly"})
  @Annotations.ArrayProperty
  public List<IndexField> indexFields = new ArrayList<>();

  public DynamicField() {
  }

  public DynamicField(SolrField solrField) {
    super(solrField);
  }

  @Override
  public String toString() {
    return "DynamicField [" + super.toString() + ", indexFields=" + indexFields + "]";
  }

  /**
   * A concrete field of the index matched by the dynamic field.
   */
  public static class IndexField {
    @Annotations.SchemaProperty(title = "Name")
    @Annotations.StringProperty
    public String name;
    @Annotations.SchemaProperty(title = "Number Of Documents")
    @Annotations.IntegerProperty
    public int docs;

    public IndexField() {
    }

    public IndexField(String name, int docs) {
      this.name = name;
      this.docs = docs;
    }

    @Override
    public String toString() {
      return "IndexField [name=" + name + ", docs=" + docs + "]";
    }
  }
}
