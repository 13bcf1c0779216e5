package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * The outcome of a validation: the validated (normalized) instance and the errors found.
 */
public class ValidationResult {

  private final Object instance;
  private final List<ValidationError> errors;

  public ValidationResult(Object instance, List<ValidationError> errors) {
    this.instance = instance;
    this.errors = errors;
  }

  public Object getInstance() {
    return instance;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  public boolean isValid() {
    // The errors list must not be null. An empty list means the instance is valid.
    return errors.isEmpty();
  }
}
