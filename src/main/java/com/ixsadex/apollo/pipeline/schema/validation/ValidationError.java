package com.ixsadex.apollo.pipeline.schema.validation;

import com.google.common.base.Optional;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One problem found while validating: the (dotted) name of the offending property, its value and
 * an error key such as "value.required" or a message.
 */
public class ValidationError {

  public final String field;
  public final Object value;
  public final String error;
  /**
   * The exception is kept out of the JSON answer, so clients see only field, value and error.
   */
  @JsonIgnore
  public final Optional<Exception> exception;

  public ValidationError(String field, Object value, String error) {
    this.field = field;
    this.value = value;
    this.error = error;
    // The exception is absent rather than null, so readers can test it with isPresent.
    this.exception = Optional.absent();
  }

  public ValidationError(String field, Object value, String error, Exception exception) {
    this.field = field;
    this.value = value;
    this.error = error;
    // A null exception becomes absent, so this field is never null.
    this.exception = Optional.fromNullable(exception);
  }

  @Override
  public String toString() {
    return "ValidationError{field=" + field + ", value=" + value + ", error=" + error + "}";
  }
}
