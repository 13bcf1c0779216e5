/*
 * Holds one field value of a pipeline document as a mutable bean for Jackson. Metadata and
 * annotations are null, never empty lists, when there are none, and addAnnotation creates the list
 * on first use. Callers must check both getters for null.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One value of a document field, with optional metadata tags and annotations of its text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PipelineField {
  private String name;
  private Object value;
  private List<String> metadata;
  private List<Annotation> annotations;

  public PipelineField() {
  }

  public PipelineField(String name, Object value, String... metadata) {
    // No metadata arguments give null instead of an empty list; otherwise the list is fixed in
    // size and backed by the arguments array.
    this(name, value, metadata.length > 0 ? Arrays.asList(metadata) : null, null);
  }

  public PipelineField(String name, Object value, List<Annotation> annotations) {
    this(name, value, null, annotations);
  }

  public PipelineField(String name, Object value, List<String> metadata, List<Annotation> annotations) {
    this.name = name;
    this.value = value;
    this.metadata = metadata;
    // A null or empty list becomes null, and a non-empty one is copied, so later changes to the
    // caller's list are not seen.
    this.annotations = annotations != null && !annotations.isEmpty() ? new ArrayList<>(annotations) : null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public List<String> getMetadata() {
    return metadata;
  }

  public List<Annotation> getAnnotations() {
    return annotations;
  }

  public void setAnnotations(List<Annotation> annotations) {
    this.annotations = annotations;
  }

  public void addAnnotation(Annotation annotation) {
    // Starts a new list when none exists, which covers both no annotations and an empty list given
    // to the constructor.
    if (annotations == null) {
      annotations = new ArrayList<>();
    }
    annotations.add(annotation);
  }

  @Override
  public String toString() {
    // Metadata and annotations are left out.
    return name + "=" + value;
  }
}
